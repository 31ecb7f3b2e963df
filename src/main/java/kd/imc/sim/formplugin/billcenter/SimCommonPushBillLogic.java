package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Generates bills waiting for invoicing from the bills pulled from a business system.
 */
public class SimCommonPushBillLogic {

    private static final Log LOG = LogFactory.getLog(SimCommonPushBillLogic.class);

    /** Keeps each bill as the bill receive service does, under the system it came from; a failure or no bill gives a failed result. */
    public ApiResult dealPushGenerateBillMethod(List<BillVo> bills, String userId, String systemCode) {
        if (bills == null || bills.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("业务系统未返回账单", "SimCommonPushBillLogic_0", "imc-sim-webapi"));
        }
        for (BillVo bill : bills) {
            if (bill.getSystemSource() == null) {
                bill.setSystemSource(systemCode);
            }
        }
        LOG.info("用户" + userId + "生成开票申请单：" + bills.size());
        try {
            new BillCenterInvoiceCommonService().dealSaveBillInvoiceCoreDataMethod(JSON.toJSONString(bills));
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        return ResponseVo.success(ResManager.loadKDString("生成开票申请单成功", "SimCommonPushBillLogic_1", "imc-sim-webapi"));
    }
}
