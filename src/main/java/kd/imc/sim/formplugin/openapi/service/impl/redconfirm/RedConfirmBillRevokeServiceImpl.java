/*
 * Handles an open-API request to revoke a red confirmation bill. It parses the JSON request data
 * into a revoke DTO, validates the number, enter identity, tax number and business type, and loads
 * the bill by number and enter identity. processer checks that the tax number belongs to the
 * seller or the buyer, and picks which enter identity is expected for each side from the channel
 * and the bill status. redConfirmBillDetermine sends permitted callers to redConfirmBillGoRevoke,
 * which runs the revoke operation and saves the bill only when its confirmstatus changed.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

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
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmRevokeRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRevokeOp;

/**
 * 撤销红字确认单接口实现
 */
public class RedConfirmBillRevokeServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(RedConfirmBillRevokeServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (log.isInfoEnabled()) {
            // The guard skips building the formatted message when info logging is off.
            log.info(String.format("业务系统[%s]撤销红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // A null DTO from missing data is caught by the first check below, so no later getter runs
        // on null.
        RedConfirmRevokeRequestDTO invoiceDto = JSONObject.parseObject(requestVo.getData(), RedConfirmRevokeRequestDTO.class);
        /*
         * 请求参数校验：校验红字确认单号码、录入方、纳税人识别号
         */
        if (invoiceDto == null || StringUtils.isBlank(invoiceDto.getNumber())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("红字确认单号不能为空", "RedConfirmBillRevokeServiceImpl_0",
                            "imc-sim-webapi", new Object[0]));
        }
        // 录入方只能为0或1
        if ((!StringUtils.equals(invoiceDto.getEnteridentity(), "0")) && (!StringUtils.equals(invoiceDto.getEnteridentity(), "1"))) {
            // Reached for null, blank or any value other than exactly "0" or "1", because the
            // comparison is case-sensitive and does not trim.
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_ENTERIDENTITY_ERROR.getCode(),
                    ResManager.loadKDString("红字确认单录入方错误", "RedConfirmBillRevokeServiceImpl_1",
                            "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isBlank(invoiceDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    ResManager.loadKDString("税号传入不合法", "RedConfirmBillRevokeServiceImpl_2",
                            "imc-sim-webapi", new Object[0]));
        }
        // 业务类型为空或不合法时
        if (StringUtils.isBlank(invoiceDto.getQrlx())
                || !StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "C")) {
            // Only "C" in either case passes, so "c" is accepted and "D" is rejected with the same
            // error code as an empty number.
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("业务类型传入不合法", "RedConfirmBillRevokeServiceImpl_3",
                            "imc-sim-webapi", new Object[0]));
        }
        // 查询红字确认单信息
        DynamicObject redConfirmBill = redConfirmBillQuery(invoiceDto);
        // The lookup filters on enteridentity as well as number, so a bill recorded with the other
        // enter identity is not found and takes the not-found branch below.
        if (redConfirmBill != null) {
            // 税号与销方、购方税号均不匹配
            if (!StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"), invoiceDto.getTaxNo())
                    && !StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"), invoiceDto.getTaxNo())) {
                // Matching is case-insensitive against both parties, so a tax number in lower case
                // still matches a stored upper-case seller number.
                return ResponseVo.fail(ApiErrCodeEnum.NOT_FIND_INV_BY_SELLER_TAX_NO.getCode(),
                        ResManager.loadKDString("税号与红字确认单不匹配", "RedConfirmBillRevokeServiceImpl_4",
                                "imc-sim-webapi", new Object[0]));
            } else {
                // 该通道下状态为04时，录入方身份的判断与其它状态相反
                if (EnterpriseHelper.isLqptChannel(invoiceDto.getTaxNo())
                        && StringUtils.equals(redConfirmBill.getString("confirmstatus"), "04")) {
                    // The expected identities are swapped here: the seller must send "1" and the
                    // buyer "0". For example, seller tax number with enteridentity "1" on status
                    // 04 goes on to revoke.
                    return redConfirmBillDetermine(redConfirmBill, invoiceDto, "1", "0");
                }
                // 其它情况仅状态为02、03的红字确认单允许撤销
                if (!StringUtils.equals(redConfirmBill.getString("confirmstatus"), "02")
                        && !StringUtils.equals(redConfirmBill.getString("confirmstatus"), "03")) {
                    return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                            ResManager.loadKDString("该红字确认单状态不符合撤销条件，不允许撤销", "RedConfirmBillRevokeServiceImpl_5",
                                    "imc-sim-webapi", new Object[0]));
                }
                // Status 02 or 03 uses the normal mapping: seller "0", buyer "1". For example, a
                // tax number equal to salertaxno with enteridentity "0" reaches the revoke call,
                // while "1" gets the permission error.
                return redConfirmBillDetermine(redConfirmBill, invoiceDto, "0", "1");
            }
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("未找到符合条件的红字确认单", "RedConfirmBillRevokeServiceImpl_6",
                            "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * Loads only the listed fields of the first bill matching both number and enteridentity, and
     * returns null when none matches. failreason is loaded because the revoke result reads it on
     * failure.
     */
    public static DynamicObject redConfirmBillQuery(RedConfirmRevokeRequestDTO invoiceDto) {
        QFilter filter = new QFilter("number", "=", invoiceDto.getNumber());
        filter.and("enteridentity", "=", invoiceDto.getEnteridentity());
        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",",
                // 单据编号
                "number",
                // 销方纳税人识别号
                "salertaxno",
                "govuuid",
                // 购方纳税人识别号
                "buyertaxno",
                // 状态
                "confirmstatus",
                // 录入方
                "enteridentity",
                "failreason"),
                new QFilter[]{filter});
        return redConfirmBill;
    }

    /**
     * The status is read before the operation runs, because afterwards it is compared with the
     * status on the returned bill to decide the outcome.
     */
    public ApiResult redConfirmBillGoRevoke(DynamicObject redConfirmBill) {
        // 当前的确认状态
        String confirmStatus = redConfirmBill.getString("confirmstatus");
        // 撤销红字确认单
        redConfirmBill = RedConfirmBillRevokeOp.redConfirmBillRevokeMethod(redConfirmBill);
        // An unchanged status counts as failure, and the bill's failreason becomes the error
        // message.
        if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)) {
            // 状态未变化，撤销失败
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_FAIL.getCode(), redConfirmBill.getString("failreason"));
        } else {
            // The bill is saved only on this branch, so a failed attempt is not written.
            ImcSaveServiceHelper.save(redConfirmBill);
            return ResponseVo.success(ResManager.loadKDString("撤销成功", "RedConfirmBillRevokeServiceImpl_7",
                    "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * Checks the seller side first. If both tax numbers equal the caller's, an identity matching
     * sellerIdentity revokes through the first branch, and one matching buyerIdentity revokes
     * through the second.
     */
    public ApiResult redConfirmBillDetermine(DynamicObject redConfirmBill, RedConfirmRevokeRequestDTO
            invoiceDto, String sellerIdentity, String buyerIdentity) {
        // 销方税号匹配且录入方为sellerIdentity
        if (StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"), invoiceDto.getTaxNo())
                && StringUtils.equals(invoiceDto.getEnteridentity(), sellerIdentity)) {
            return redConfirmBillGoRevoke(redConfirmBill);
        }
        // 购方税号匹配且录入方为buyerIdentity
        if (StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"), invoiceDto.getTaxNo())
                && StringUtils.equals(invoiceDto.getEnteridentity(), buyerIdentity)) {
            // Reached when the tax number matches the buyer but the enter identity did not satisfy
            // the seller check.
            return redConfirmBillGoRevoke(redConfirmBill);
        }
        // 其它情况无撤销权限
        return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_RULE_ERROR.getCode(),
                ResManager.loadKDString("无撤销红字确认单权限，请联系对方撤销", "RedConfirmBillRevokeServiceImpl_8",
                        "imc-sim-webapi", new Object[0]));
    }
}
