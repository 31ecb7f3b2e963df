package kd.imc.sim.formplugin.bill.splitMerge.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Decides what a pushed bill number that may already be kept means, and guards against the same
 * bill being pushed twice at once (cache key sim_repeat_push_bill_id_ and the number, for the few seconds a push takes).
 */
public class BillValidResultController {

    private static final String REPEAT_PUSH_KEY = "sim_repeat_push_bill_id_";

    /**
     * Success with the kept bill as data when it is still waiting for invoicing (it is kept as it is);
     * success without data for a new bill, now guarded; failure when the kept bill is already
     * invoiced or the same bill is being pushed.
     */
    public static ApiResult handleValidResult(BillVo bill) {
        DynamicObject kept = keptBill(bill.getBillNo(), bill.getSellerTaxpayerId());
        if (kept != null) {
            if (!"0".equals(kept.getString("confirmstate"))) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据编号[%s]已申请开票，不能重复推送", "BillValidResultController_0", "imc-sim-formplugin"), bill.getBillNo()));
            }
            return ApiResult.success(kept);
        }
        if (CacheHelper.get(REPEAT_PUSH_KEY + bill.getBillNo()) != null) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
        }
        CacheHelper.put(REPEAT_PUSH_KEY + bill.getBillNo(), bill.getBillNo(), 5);
        return ApiResult.success(null);
    }

    /** Gives a new bill the id of a kept bill with its number and seller, so that saving replaces it. */
    public static void setOldPk(DynamicObject bill) {
        DynamicObject kept = keptBill(bill.getString("billno"), bill.getString("salertaxno"));
        if (kept != null) {
            bill.set("id", kept.getPkValue());
        }
    }

    private static DynamicObject keptBill(String billNo, String sellerTaxNo) {
        return BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("billno", "=", billNo).and("salertaxno", "=", sellerTaxNo).toArray());
    }
}
