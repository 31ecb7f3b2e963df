/*
 * Resends an invoice by email. It parses the request data as JSON and requires an invoice number
 * and an address. It then loads the matching sim_vatinvoice record by invoice code and number,
 * with all its properties, and hands the record and address to SendMsgEmailService. Each failed
 * check, lookup miss, non-success send result or thrown exception ends in a failure response. Only
 * a successful send returns success with no data.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 移动云补发邮件接口
 */
public class IMacMsgResendServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(IMacMsgResendServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (requestVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "IMacMsgResendServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // A null request and null data get the same empty-input message. Blank but non-null data
        // is not rejected here; it falls through to parsing inside the try block.
        Object data = requestVo.getData();
        if (null == data) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "IMacMsgResendServiceImpl_0", "imc-sim-webapi", new Object[0]));

        }
        try {
            JSONObject jData = JSONObject.parseObject(data.toString());
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("移动云邮件重发requestData:" + jData.toJSONString());
            }
            // A missing invoicecode or invoiceno becomes an empty string rather than null. This
            // lets the blank checks and the equality filter below work on it; for example, a
            // request without a code is looked up with invoicecode = "".
            String invCode = null == jData.get("invoicecode") ? "" : jData.getString("invoicecode");
            String invNo = null == jData.get("invoiceno") ? "" : jData.getString("invoiceno");
            String email = jData.getString("email");
            // The invoice code is not required yet, because whether it is needed depends on the
            // invoice type, which is known only after the record is loaded.
            if (StringUtils.isBlank(invNo)||StringUtils.isBlank(email)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("发票号码或邮箱不能为空",
                        "IMacMsgResendServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }

            QFilter filter = new QFilter("invoicecode", "=", invCode).and("invoiceno", "=", invNo);
            // All properties of the entity are selected so the loaded record carries every field
            // the email service may read.
            String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice");
            DynamicObject dObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields, filter.toArray());
            if (dObject == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("根据PKvalue未找到对应的发票",
                        "IMacMsgResendServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }

            // Only types that InvoiceUtils.isAllEInvoice rejects need a non-blank code. A blank
            // code for such a type is refused here even if a record with an empty code was found.
            if (!InvoiceUtils.isAllEInvoice(dObject.getString("invoicetype")) && StringUtils.isBlank(invCode)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("发票代码不能为空",
                        "IMacMsgResendServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }

            MsgResponse msgResponse = SendMsgEmailService.emailOneDefaultOrBySelf(dObject, email);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("移动云邮件重发response:" + msgResponse);
            }
            // The error code is compared case-insensitively with the success code. On a mismatch,
            // the response description becomes the failure message.
            if (!ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), msgResponse.getDescription());
            }
        }catch (Exception e) {
            // Parse errors and send errors both land here. They are logged and returned with the
            // exception message.
            LOGGER.error("移动云邮件重发失败：",e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        return ResponseVo.success(null);
    }
}
