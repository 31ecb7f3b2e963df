/*
 * Handles an open-API request to confirm or refuse a red confirmation bill. The request data is
 * parsed from JSON and checked for a bill number, a business type of Y or N, an entering-party
 * code of "0" or "1" and a tax number. The stored bill is then looked up through the revoke
 * service's query helper. The caller's tax number must match the bill's seller or buyer and be on
 * the side paired with the bill's stored entering party, and the bill's status must be 02 or 03.
 * The matching confirm or refuse operation then runs, and the changed bill is saved only when its
 * status moved to an accepted value.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmRevokeRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillOp;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRefuseOp;

public class RedConfirmBillConfirmServiceImpl implements OpenApiService {
    private  static final Log log = LogFactory.getLog(RedConfirmBillRevokeServiceImpl.class);

    /**
     * Returns at the first failed check, so the outcome comes from a single branch; a bill is
     * saved only on the two success paths.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]确认红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // A body that parses to null is caught by the next check and reported as a missing bill
        // number.
        RedConfirmRevokeRequestDTO invoiceDto = JSONObject.parseObject(requestVo.getData(), RedConfirmRevokeRequestDTO.class);
        if (invoiceDto == null || StringUtils.isBlank(invoiceDto.getNumber())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(), ResManager.loadKDString("红字确认单号不能为空", "RedConfirmBillConfirmServiceImpl_0", "imc-sim-webapi", new Object[0]));
        } else if (StringUtils.isBlank(invoiceDto.getQrlx()) || StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "C") || (!StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "N") && !StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "Y"))) {
            // Only Y and N get past this check, compared ignoring case; blank, C and any other
            // value fail.
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(), ResManager.loadKDString("业务类型传入不合法", "RedConfirmBillConfirmServiceImpl_1", "imc-sim-webapi", new Object[0]));
        } else if (!StringUtils.equals(invoiceDto.getEnteridentity(), "0") && !StringUtils.equals(invoiceDto.getEnteridentity(), "1")) {
            // The code is compared exactly, so values such as " 0" or "00" are rejected.
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_ENTERIDENTITY_ERROR.getCode(), ResManager.loadKDString("红字确认单录入方错误", "RedConfirmBillConfirmServiceImpl_2", "imc-sim-webapi", new Object[0]));
        } else if (StringUtils.isBlank(invoiceDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), ResManager.loadKDString("税号传入不合法", "RedConfirmBillConfirmServiceImpl_3", "imc-sim-webapi", new Object[0]));
        } else {
            // 查询红字确认单
            DynamicObject redConfirmBill = RedConfirmBillRevokeServiceImpl.redConfirmBillQuery(invoiceDto);
            // A null result means no bill matched the query, which is handled by the final else
            // branch.
            if (redConfirmBill != null) {
                // 校验传入税号和确认单中的销方税号或者购方税号是否一致，纳税人识别号：数字字母空格大小写，以及部分不规范的，可以做忽略大小写处理
                if (!StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"), invoiceDto.getTaxNo()) &&
                        !StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"), invoiceDto.getTaxNo())) {
                    // The tax number is rejected when it matches neither party on the bill.
                    return ResponseVo.fail(ApiErrCodeEnum.NOT_FIND_INV_BY_SELLER_TAX_NO.getCode(),
                            ResManager.loadKDString("税号与红字确认单不匹配", "RedConfirmBillConfirmServiceImpl_4", "imc-sim-webapi", new Object[0]));
                }
                // 录入方身份为购方且购方税号与传入税号一致 或录入方身份为销方且销方税号与传入税号一致
                // 仅状态为02/03时可确认/拒绝
                if ((StringUtils.equals(redConfirmBill.getString("enteridentity"), "0") &&
                        StringUtils.equalsIgnoreCase(invoiceDto.getTaxNo(), redConfirmBill.getString("buyertaxno"))) ||
                        (StringUtils.equals(redConfirmBill.getString("enteridentity"), "1") &&
                                StringUtils.equalsIgnoreCase(invoiceDto.getTaxNo(), redConfirmBill.getString("salertaxno")))) {
                    // The caller must be the party paired with the stored entering party: "0"
                    // pairs with the buyer's tax number and "1" with the seller's. For example, if
                    // the bill has "1" and seller 91ABC, a request with taxNo 91abc and status 02
                    // reaches this branch.
                    if (redConfirmBill.getString("confirmstatus").equals("02") || redConfirmBill.getString("confirmstatus").equals("03")) {
                        // The status is kept before the operation so the next check can tell
                        // whether the operation changed it.
                        String confirmStatus = redConfirmBill.getString("confirmstatus");
                        // 业务类型：Y
                        if (StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "Y")) {
                            // 确认逻辑
                            redConfirmBill = RedConfirmBillOp.redConfirmBillConfirmMethod(redConfirmBill);
                            // Confirmation counts only if the status changed and is now 04; an
                            // unchanged status or any other value is reported with the bill's
                            // failreason.
                            if (!StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus) && StringUtils.equals(redConfirmBill.getString("confirmstatus"), "04")) {
                                // Saving happens only after a successful confirmation, so a failed
                                // operation is not saved.
                                ImcSaveServiceHelper.save(redConfirmBill);
                                return ResponseVo.success(ResManager.loadKDString("确认成功", "RedConfirmBillConfirmServiceImpl_5", "imc-sim-webapi", new Object[0]));
                            } else {
                                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_FAIL.getCode(), redConfirmBill.getString("failreason"));
                            }
                        } else {
                            // 拒绝逻辑
                            redConfirmBill = RedConfirmBillRefuseOp.redConfirmBillRefuseMethod(redConfirmBill);
                            // Refusal is accepted when the status changed to 05 or 06; anything
                            // else returns the bill's failreason.
                            if (!StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus) && (StringUtils.equals(redConfirmBill.getString("confirmstatus"), "05") || StringUtils.equals(redConfirmBill.getString("confirmstatus"), "06"))) {
                                ImcSaveServiceHelper.save(redConfirmBill);
                                return ResponseVo.success(ResManager.loadKDString("拒绝成功", "RedConfirmBillConfirmServiceImpl_6", "imc-sim-webapi", new Object[0]));
                            } else {
                                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_FAIL.getCode(), redConfirmBill.getString("failreason"));
                            }
                        }
                    }
                }
                // Control reaches this point only when the party rule failed or the status was not
                // 02 or 03. A status of 02 or 03 here means the caller is the other party, so it
                // must wait for the paired party to confirm or refuse.
                if (redConfirmBill.getString("confirmstatus").equals("02") || redConfirmBill.getString("confirmstatus").equals("03")) {
                    return ResponseVo.fail(ApiErrCodeEnum.NOT_FIND_INV_BY_SELLER_TAX_NO.getCode(),
                            ResManager.loadKDString("等待对方确认/拒绝", "RedConfirmBillConfirmServiceImpl_8", "imc-sim-webapi", new Object[0]));
                } else {
                    return ResponseVo.fail(ApiErrCodeEnum.NOT_FIND_INV_BY_SELLER_TAX_NO.getCode(),
                            ResManager.loadKDString("此单据状态不符合确认/拒绝条件", "RedConfirmBillConfirmServiceImpl_7", "imc-sim-webapi", new Object[0]));
                }
            } else {
                // The bill number and other request fields gave no stored bill.
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                        ResManager.loadKDString("未找到符合条件的红字确认单", "RedConfirmBillConfirmServiceImpl_9", "imc-sim-webapi", new Object[0]));
            }
        }
    }
}
