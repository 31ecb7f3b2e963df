/*
 * Answers an open-API query for one issued invoice. It parses the request JSON and requires the
 * seller tax number plus at least one of serial number or invoice number. It then checks the
 * seller's enterprise record with the issue-permission helper and finds the invoice by those keys.
 * The invoice is returned converted to an AllEInvoiceRequestDTO and serialized as JSON. Failures
 * inside the lookup come back as ResponseVo failures: MsgException text is passed to the caller,
 * and other exceptions are logged and reported with a generic message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.openapi.helper.AllEApiHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 数电票查询服务实现
 *
 */
public class AllEInvoiceQueryServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEInvoiceQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Blank data is rejected here, so the parse below only ever receives non-blank text.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEInvoiceQueryServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        String serialNo = jsonObject.getString("serialNo");
        String taxNo = jsonObject.getString("sellerTaxpayerId");
        String invoiceNum = jsonObject.getString("invoiceNum");
        // Either key is enough. With only invoiceNum given, the filter below is salertaxno plus
        // invoiceno; with both given, all three conditions must match.
        if (StringUtils.isEmpty(serialNo) && StringUtils.isEmpty(invoiceNum)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("流水号和发票号码不能同时为空", "AllEInvoiceQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("销方纳税人识别号不能为空", "AllEInvoiceQueryServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }

        try {
            // The enterprise base record is found by its number field equal to the seller tax
            // number, and the permission helper decides from that record.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", taxNo).toArray());
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.TAXNO_UN_AUTH, taxNo));
            }
            // The seller tax number is always in the filter, so a serial or invoice number can
            // only match invoices belonging to this seller.
            QFilter qFilter = new QFilter("salertaxno", "=", taxNo);
            if (StringUtils.isNotEmpty(serialNo)) {
                qFilter.and("billno", "=", serialNo);
            }
            if (StringUtils.isNotEmpty(invoiceNum)) {
                qFilter.and("invoiceno", "=", invoiceNum);
            }
            // This first load reads only id and invoiceno, enough to test existence and get the
            // primary key.
            DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,invoiceno", qFilter.toArray());
            if (invoiceDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            // Reloading by primary key fetches the full sim_vatinvoice entity, so the converter
            // sees every field and not just the two selected above.
            invoiceDO = BusinessDataServiceHelper.loadSingle(invoiceDO.getPkValue(), "sim_vatinvoice");

            AllEInvoiceRequestDTO invoiceVo = new AllEApiHelper().transferAllEInvoiceVO(invoiceDO);
            return ResponseVo.success(SerializationUtils.toJsonString(invoiceVo));
        } catch (MsgException e) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票查询失败：%s", "AllEInvoiceQueryServiceImpl_6", "imc-sim-webapi", new Object[0]), e.getErrorMsg()));
        } catch (Exception e) {
            // Unexpected errors keep their stack trace in the log, while the caller only receives
            // the generic text.
            log.error("数电api发票查询失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票查询失败", "AllEInvoiceQueryServiceImpl_5", "imc-sim-webapi", new Object[0]));
        }
    }
}
