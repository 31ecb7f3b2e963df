/*
 * Receives a callback with an issue result as JSON and passes the parsed object to
 * TgAsyncIssueHandlerImpl, to its failed handler or its success handler according to the
 * issuestatus field. Blank input fails at once. Any exception from parsing or handling is logged
 * and turned into a failure response carrying the exception message. Otherwise a success response
 * with no data is returned.
 */
package kd.imc.sim.formplugin.openapi.service.impl.ismc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.async.TgAsyncIssueHandlerImpl;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 *  回调接口
 *
 */
public class ISMCCallbackInvoiceServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(ISMCCallbackInvoiceServiceImpl.class);


    /**
     * 中台回调开票结果
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum
                    .ERROR.getCode(), ResManager.loadKDString("数据传入为空",
                    "ISMCCallbackInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        LOGGER.info("ISMCCallbackInvoice 入参：" + requestVo.getData());
        try {
            JSONObject invoiceJson = JSON.parseObject(requestVo.getData());
            // Comparing from the enum side means a missing issuestatus raises no error. Any value
            // other than the failed code, including an absent one, goes to the success handler.
            if (IssueStatusEnum.failed.getCode().equals(invoiceJson.getString("issuestatus"))) {
                new TgAsyncIssueHandlerImpl().handleTGInvoiceFailed(invoiceJson);
            } else {
                new TgAsyncIssueHandlerImpl().handleTGInvoiceSuccess(invoiceJson);
            }
        } catch (Exception e) {
            // Handler exceptions are caught here as well as parse errors, so the caller always
            // gets an ApiResult and never a thrown exception.
            LOGGER.error("ISMCCallbackInvoice Exception ", e);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        return ResponseVo.success(ResManager.loadKDString("成功", "ISMCCallbackInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]), null);
    }

}
