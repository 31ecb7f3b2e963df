/*
 * Resends invoice emails and SMS in a batch through the open API. processer delegates to
 * processStatic, which checks the payload with requestParamDataCheck and then handles each entry
 * of "params". For each entry it loads the sim_vatinvoice row by invoice code and number, gates it
 * with invoiceCheck and sends through doResend. Per-invoice outcomes are gathered into one JSON
 * object keyed "code_number" and set as the data of the ApiResult built by the check. doResend
 * writes the push status and the contacts it used back to the invoice once a send is attempted.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.MultiSendResponseDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.moduleservice.ResultResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.constant.EmailAndMsgErrorType;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description: OpenApi接口，批量重发蓝票需要重新推动邮箱和短信的服务
 */
public class EmailAndMsgResendServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(EmailAndMsgResendServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        return processStatic(requestVo);
    }

    /**
     * 静态调用处理方法
     *
     * @param requestVo 请求参数
     * @return results
     */
    public static ApiResult processStatic(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "EmailAndMsgResendServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject params;
        try {
            params = JSONObject.parseObject(requestVo.getData());
        } catch (JSONException e) {
            return ResponseVo.fail(EmailAndMsgErrorType.ERRORREQUESTPARAMS.getCode(), EmailAndMsgErrorType.ERRORREQUESTPARAMS.getName());
        }
        // The result object from the check is reused as the final response, so on success it keeps
        // the SUCCESS code and message and only its data is replaced.
        ApiResult result = requestParamDataCheck(params);
        if (!result.getErrorCode().equals(EmailAndMsgErrorType.SUCCESS.getCode())) {
            return result;
        }
        try {
            // This is the same conversion requestParamDataCheck already ran, so here the array is
            // known to parse and to be non-empty.
            JSONArray invoiceArray = JSONArray.parseArray(JSONUtils.toString(params.get("params")));
            Object resendtype = params.get("resendtype");
            JSONObject errJSON = new JSONObject();
            // Each element is reparsed from its string form. Two entries with the same code and
            // number write to the same key, so the later outcome replaces the earlier one.
            for (Object json : invoiceArray) {
                JSONObject invoice = JSONObject.parseObject(json.toString());
                QFilter qFilter = new QFilter("invoicecode", "=", invoice.getString("invoicecode")).and("invoiceno", "=", invoice.getString("invoiceno"));
                DynamicObject invoiceDy = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
                if (null != invoiceDy) {
                    ResultResponse checkResp = invoiceCheck(invoiceDy);
                    if (!checkResp.getResultCode().equals(EmailAndMsgErrorType.SUCCESS.getCode())) {
                        // When a gate in invoiceCheck fails, resultData holds the reason text for
                        // that failure, and no sending is tried for this invoice.
                        errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), checkResp.getResultData());
                        continue;
                    }
                    String errMsg = doResend(invoiceDy, resendtype, invoice);
                    // errMsg is empty when sending threw MsgException. It is a failure reason when
                    // a contact check rejected the request before sending.
                    errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), errMsg);
                } else {
                    errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), EmailAndMsgErrorType.NOTFINDIMCINOVICE.getName());
                }
            }
            result.setData(errJSON);
        } catch (Exception e) {
            LOGGER.error("数据转换失败：", e);
            result.setErrorCode(EmailAndMsgErrorType.DEFEAT.getCode());
            result.setData(String.format(ResManager.loadKDString("数据转换失败:%s", "EmailAndMsgResendServiceImpl_9", "imc-sim-webapi", new Object[0]), e));
        }
        return result;
    }


    /**
     * 执行重发短信，邮箱服务
     * resendType: 0:重发邮件，空或者 null:默认只发邮件的
     * 1:重发短信，2:重发邮件和短信
     */
    public static String doResend(DynamicObject invoice, Object resendtype, JSONObject json) {
        String result = "";
        String str = String.valueOf(resendtype);
        String pushStatus = invoice.getString("pushstatus");
        // An email or phone given in the request takes priority over the buyer contact stored on
        // the invoice.
        String email = StringUtils.isEmpty(json.getString("email")) ? invoice.getString("buyeremail") : json.getString("email");
        String phone = StringUtils.isEmpty(json.getString("phone")) ? invoice.getString("buyerphone") : json.getString("phone");
        String[] emails = email.split(";");
        // 邮箱不能超过三个
        if (emails.length > 3) {
            return EmailAndMsgErrorType.EMAILNUMOUT.getName();
        }
        // An empty phone passes this check, and the format is only enforced when a number is
        // present.
        if (!StringUtils.isEmpty(phone) && !StringUtils.isPhoneNumberValid(phone)) {
            return EmailAndMsgErrorType.PHONENUMOUT.getName();
        }
        for (String s : emails) {
            // Empty segments such as the one after a trailing ";" are skipped, and only non-empty
            // ones must look like an email.
            if (!StringUtils.isEmpty(s) && !StringUtils.isEmail(s)) {
                return EmailAndMsgErrorType.EMAILSTYLEERROR.getName();
            }
        }
        String phoneFlag = "-1";
        String emailFlag = "-1";
        // Both responses start as empty DTOs. The channel that is not sent still adds its default
        // flag to the concatenated flag.
        MultiSendResponseDTO emailResponse = new MultiSendResponseDTO();
        MultiSendResponseDTO phoneResponse = new MultiSendResponseDTO();
        try {
            // String.valueOf turns a null resendtype into "null". So a missing value, "" and "0"
            // all send email only, "1" sends SMS only and "2" sends both.
            switch (str) {
                case "null":
                case "":
                case "0":
                    emailResponse = SendMsgEmailService.sendMultiEmail(invoice, "", email);
                    break;
                case "1":
                    phoneResponse = SendMsgEmailService.sendMultiPhone(invoice, phone);
                    break;
                case "2":
                    emailResponse = SendMsgEmailService.sendMultiEmail(invoice, "", email);
                    phoneResponse = SendMsgEmailService.sendMultiPhone(invoice, phone);
                    break;
                default:
                    // 不重发短邮
            }
            // The phone flag comes first and the email flag second. EmailAndMsgErrorType.getName
            // resolves the combined string to the outcome text, so the order matters.
            String flag = phoneResponse.getFlag() + emailResponse.getFlag();
            result = EmailAndMsgErrorType.getName(flag);
            pushStatus = SendMsgEmailService.getPushStatus(phoneResponse, emailResponse);
        } catch (MsgException e) {
            LOGGER.error("sendMsg_接口推送短信邮件失败", e);
            // A MsgException marks the push as failed and leaves result empty. Other exceptions
            // still pass through the finally block and then propagate to processStatic.
            pushStatus = PushStatusEnum.failed.getCode();
        } finally {
            // The finally block always runs once sending is attempted. The request's contact
            // overrides are stored as the invoice's buyer contacts, and pushStatus keeps the
            // invoice's own if an exception other than MsgException was thrown before it was set.
            invoice.set("pushstatus", pushStatus);
            invoice.set("buyerphone", phone);
            invoice.set("buyeremail", email);
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }
        return result;

    }

    /**
     * 进行当前的票据条件检查
     */
    public static ResultResponse invoiceCheck(DynamicObject invoice) {
        // The response starts as DEFEAT and each gate returns early with its reason in resultData.
        // The gates run in this order: electronic invoice type, issuetype not "1", invoicestatus
        // "0", buyertype not 8, 9, 10 or 2, and a non-blank fileurl. The code becomes SUCCESS only
        // when every gate passes.
        ResultResponse result = new ResultResponse();
        result.setResultCode(EmailAndMsgErrorType.DEFEAT.getCode());
        result.setResultMsg(EmailAndMsgErrorType.DEFEAT.getName());
        if (!InvoiceUtils.isEtcInvoice(invoice.getString("invoicetype"))) {
            result.setResultData(EmailAndMsgErrorType.UNELCINVOICE.getName());
            return result;
        }
        String issuetype = invoice.getString("issuetype");
        if ("1".equals(issuetype)) {
            result.setResultData(EmailAndMsgErrorType.UNBLUEINVOICE.getName());
            return result;
        }
        String invoiceStatus = invoice.getString("invoicestatus");
        if (!"0".equals(invoiceStatus)) {
            result.setResultData(EmailAndMsgErrorType.UNNORINVOICE.getName());
            return result;
        }
        String buyerType = invoice.getString("buyertype");
        if ("8".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISIMPORTEXCEL.getName());
            return result;
        }
        if ("9".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISDOWNLOAD.getName());
            return result;
        }
        if ("10".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISFROMAWS.getName());
            return result;
        }
        if ("2".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISDATASYNC.getName());
            return result;
        }
        if (StringUtils.isBlank(invoice.getString("fileurl"))) {
            result.setResultData(EmailAndMsgErrorType.NOURLINOVICE.getName());
            return result;
        }
        // Only the result code is switched here. processStatic reads only the code and the data of
        // this response.
        result.setResultCode(EmailAndMsgErrorType.SUCCESS.getCode());
        return result;
    }


    /**
     * 进行请求参数进行数据格式校验
     *
     * @param params 请求参数
     * @return result
     */
    public static ApiResult requestParamDataCheck(JSONObject params) {
        // The result starts as ERRORREQUESTPARAMS and each failed check returns with a reason in
        // data. Only a request that passes every check reaches the SUCCESS code.
        ApiResult result = new ApiResult();
        result.setErrorCode(EmailAndMsgErrorType.ERRORREQUESTPARAMS.getCode());
        result.setMessage(EmailAndMsgErrorType.ERRORREQUESTPARAMS.getName());
        if (null == params) {
            result.setData(ResManager.loadKDString("请求参数不能为空", "EmailAndMsgResendServiceImpl_4", "imc-sim-webapi", new Object[0]));
            return result;
        }
        Object resendtype = params.get("resendtype");
        if (null != resendtype && StringUtils.isNotBlank(resendtype)) {
            String str = resendtype.toString();
            // The length check is needed because "012".contains would also accept "01" or "12". A
            // single character is required, so only "0", "1" or "2" pass.
            if (str.length() != 1 || !"012".contains(str)) {
                result.setData(ResManager.loadKDString("请求参数'resendtype'类型不正确：0:只重发邮件；1：只重发短信；2：都重发；  空：默认只重发邮件", "EmailAndMsgResendServiceImpl_5", "imc-sim-webapi", new Object[0]));
                return result;
            }
        }
        Object requestdata = params.get("params");
        if (null == requestdata) {
            result.setData(ResManager.loadKDString("请求参数'params'不能为空", "EmailAndMsgResendServiceImpl_6", "imc-sim-webapi", new Object[0]));
            return result;
        }
        try {
            // A "params" value that fails to parse as a JSON array and an empty array are both
            // rejected, so processStatic can iterate without checking again.
            JSONArray jArray = JSONArray.parseArray(JSONUtils.toString(params.get("params")));
            if (jArray.size() == 0) {
                result.setData(ResManager.loadKDString("请求参数'params'不能为空", "EmailAndMsgResendServiceImpl_6", "imc-sim-webapi", new Object[0]));
                return result;
            }
        } catch (Exception e) {
            result.setData(String.format(ResManager.loadKDString("请求参数'params'不正确：%s", "EmailAndMsgResendServiceImpl_10", "imc-sim-webapi", new Object[0]), e));
            return result;
        }
        result.setErrorCode(EmailAndMsgErrorType.SUCCESS.getCode());
        result.setMessage(EmailAndMsgErrorType.SUCCESS.getName());
        return result;
    }
}
