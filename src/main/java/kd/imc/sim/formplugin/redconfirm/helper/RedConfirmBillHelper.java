/*
 * Builds red-confirmation bills from a stored blue invoice, registers them with the tax platform,
 * and reads bill lists and details back from it. formatRedConfirm copies the red copy of the blue
 * invoice into a new bill and sets its starting state. submit posts that bill to the apply path
 * and saves it only when the platform accepts it. createRedConfirmByBlue chains lookup, format and
 * submit, and turns any refusal into an exception. The list and detail queries share one private
 * helper, and every platform call is keyed by a tax number: the seller's on submit, the request's
 * nsrsbh on queries.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;

/**
 * Red-confirmation bills (sim_red_confirm_bill): made from a blue invoice, registered with the tax
 * platform, and read back from it.
 */
public class RedConfirmBillHelper {

    /** A new, unsaved bill that reds the whole blue invoice, entered by the seller. */
    public static DynamicObject formatRedConfirm(String billNo, String orderNo, String redReason, DynamicObject blueInvoice) {
        // Every field copied below comes from this red copy of the blue invoice, not from the blue
        // invoice itself.
        DynamicObject red = RedInvoiceUtil.blueInvoiceConvertToRed(blueInvoice, true);
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(red, redConfirm);
        // Bill line i is tied to blue line i, so this relies on the copied items matching the blue
        // invoice's lines in count and order.
        for (int i = 0; i < redConfirm.getDynamicObjectCollection("items").size(); i++) {
            redConfirm.getDynamicObjectCollection("items").get(i).set("originseq", blueInvoice.getDynamicObjectCollection("items").get(i).getString("seq"));
        }
        // Values set from here on override whatever copyDynamicObject carried over from the red
        // copy.
        redConfirm.set("billno", billNo);
        redConfirm.set("orderno", orderNo);
        redConfirm.set("redreason", redReason);
        // The blue type is kept as originalinvoicetype, while invoicetype holds the type that
        // blueTypeToAllEType maps it to.
        redConfirm.set("originalinvoicetype", blueInvoice.getString("invoicetype"));
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(blueInvoice.getString("invoicetype")));
        redConfirm.set("originalissuetime", blueInvoice.getDate("issuetime"));
        // org, useorg and createorg all take the blue invoice's orgid.
        redConfirm.set("org", blueInvoice.get("orgid"));
        redConfirm.set("useorg", blueInvoice.get("orgid"));
        redConfirm.set("createorg", blueInvoice.get("orgid"));
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        // enteridentity "0" marks the seller as the entering party, so RedConfirmBillOp later
        // confirms or refuses with the buyer's tax number and revokes with the seller's.
        redConfirm.set("enteridentity", "0");
        redConfirm.set("source", "4");
        redConfirm.set("status", "D");
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        // The bill starts out not uploaded ("0"); submit sets this to "1" only after the platform
        // accepts the bill.
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        // The bill starts with an empty invoiceno, whatever the copy carried.
        redConfirm.set("invoiceno", "");
        return redConfirm;
    }

    /**
     * Registers the bill with the tax platform and saves it with the number, uuid and state the
     * platform gave; null when done, else the platform's refusal (kept as the bill's failreason).
     */
    public static ApiResult submit(DynamicObject redConfirm) {
        // The bill is mapped onto a RedConfirmDetailResponse bean and then to JSON, so the request
        // carries only the fields that bean has; request_path selects the platform endpoint.
        JSONObject request = (JSONObject) JSON.toJSON(DynamicObjectUtil.dynamicObject2Bean(redConfirm, new RedConfirmDetailResponse()));
        request.put("request_path", "/redconfirm/apply");
        AllEleResponseDTO<RedConfirmDetailResponse> response = AllEleServiceHelper.doPost(redConfirm.getString("salertaxno"), request,
                RedConfirmDetailResponse.class);
        // Boolean.TRUE.equals treats a null success flag as a refusal.
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            // The reason is set only on the in-memory bill, because this path never saves it; the
            // caller decides what to do with it.
            redConfirm.set("failreason", response.getDescription());
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), response.getDescription());
        }
        // govuuid is the key that RedConfirmBillOp.operate later sends to confirm, refuse or
        // revoke the bill.
        redConfirm.set("number", response.getData().getHzfpxxqrdbh());
        redConfirm.set("govuuid", response.getData().getUuid());
        redConfirm.set("confirmstatus", response.getData().getHzqrxxztDm());
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("uploaddate", new Date());
        // Clearing failreason keeps an earlier refusal from staying on an accepted bill.
        redConfirm.set("failreason", "");
        ImcSaveServiceHelper.save(redConfirm);
        // A null result means success; callers such as createRedConfirmByBlue test for a non-null
        // result.
        return null;
    }

    /**
     * Posts the list request to the list path as the taxpayer in nsrsbh; a refusal surfaces as
     * MsgException from query.
     */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        return query(request.getNsrsbh(), "/redconfirm/list", request, RedConfirmDownloadHeadResponse.class);
    }

    /**
     * Same as the list query, but posts to the detail path and returns one bill's detail.
     */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        return query(request.getNsrsbh(), "/redconfirm/detail", request, RedConfirmDetailResponse.class);
    }

    /**
     * Converts the request bean to JSON, adds the path, posts it and returns the data typed as
     * dataType; a refusal or a null success flag throws MsgException with the platform's
     * description, so callers get data only from accepted calls.
     */
    private static <T> T query(String taxNo, String path, Object request, Class<T> dataType) {
        JSONObject body = (JSONObject) JSON.toJSON(request);
        body.put("request_path", path);
        AllEleResponseDTO<T> response = AllEleServiceHelper.doPost(taxNo, body, dataType);
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), response.getDescription());
        }
        return response.getData();
    }

    /** Makes and registers a bill that reds the whole stored blue invoice; a missing invoice or a refusal is an error. */
    public static DynamicObject createRedConfirmByBlue(String invoiceCode, String invoiceNo, String redReason, String billNo, String orderNo) {
        DynamicObject blue = ApiRedService.queryBlueInvoice(invoiceCode, invoiceNo);
        // A blue invoice that is not stored locally stops here, and the message carries its
        // invoice number.
        if (blue == null) {
            throw new MsgException(String.format(ResManager.loadKDString("原蓝票%s不存在", "RedConfirmBillHelper_0", "imc-sim-formplugin"), invoiceNo));
        }
        // The incoming reason is mapped through getCodeByBillCode before it is stored.
        DynamicObject redConfirm = formatRedConfirm(billNo, orderNo, RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason), blue);
        ApiResult result = submit(redConfirm);
        // A refusal becomes a MsgException with the platform's code and message, so the caller
        // never receives the unsaved bill.
        if (result != null) {
            throw new MsgException(result.getErrorCode(), result.getMessage());
        }
        return redConfirm;
    }
}
