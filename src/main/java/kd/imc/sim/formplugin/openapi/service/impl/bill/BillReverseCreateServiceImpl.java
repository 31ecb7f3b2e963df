/*
 * Creates a red-flush or cancellation reverse bill for an issued invoice from an open-API request.
 * processer parses the request and checks the type code. It then gets the invoice and its
 * source-bill ids from the inherited lookup, and validates and normalizes the reverse-bill fields
 * in checkCreateReverseBill. It builds the reverse bill from the first source bill and overlays
 * the caller's fields. Inside one transaction it saves the bill, marks the invoice occupied and
 * records one relation row per source bill. Validation errors are thrown before the transaction
 * opens; an exception inside it is turned into a fail result.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.vo.BillReverseCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractBillReverseServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 创建作废/红冲单据处理类
 */
public class BillReverseCreateServiceImpl extends AbstractBillReverseServiceImpl {

    private static final Log log = LogFactory.getLog(BillReverseCreateServiceImpl.class);

    /**
     * On success the result data is a JSON string with the single key billNo, holding the saved
     * reverse bill's number.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // 获取参数
        BillReverseCreateRequestVo reverseBillRequest = JSONObject.parseObject(requestVo.getData(), BillReverseCreateRequestVo.class);
        // The guard skips building the formatted message, which embeds the whole request payload,
        // when info logging is off.
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]创建逆向单据传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // Only "B" and "C" are accepted. The same codes later pick the bill_red or bill_invalid
        // template and decide whether setInvoiceOccupy zeroes item amounts.
        if (!"B".equals(reverseBillRequest.getType()) && !"C".equals(reverseBillRequest.getType())) {
            throw new MsgException(ResManager.loadKDString("逆向单类型错误", "BillReverseCreateServiceImpl_0",
                    "imc-sim-webapi", new Object[0]));
        }
        // 校验
        // 校验发票代码、号码是否存在
        Pair<DynamicObject, Object[]> invoiceRelationPair = checkInvoiceNoExsit(reverseBillRequest, true);
        // The key is the invoice. The value holds the ids of its source bills, which are loaded
        // from sim_original_bill below and linked in saveBillRelation.
        DynamicObject invoice = invoiceRelationPair.getKey();
        Object[] billIds = invoiceRelationPair.getValue();
        // 组装逆向单据参数
        checkCreateReverseBill(reverseBillRequest, invoice);
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // Only the first loaded source bill serves as the template, but every id in billIds still
        // gets a relation row later.
        DynamicObject reverseBill = WorkbenchReverseHelper.createReverseBill(bills[0], invoice, "B".equals(reverseBillRequest.getType()) ? "bill_red" : "bill_invalid");
        // Round-tripping the request item through a JSON string turns the typed object into a
        // JSONObject, so its fields can be copied onto the reverse bill.
        WorkbenchReverseHelper.overrideJson2Dynamic(JSONObject.parseObject(JSONObject.toJSONString(reverseBillRequest.getReverseBill())), reverseBill, false);
        // 若开票申请单据编号自定义，则单据编号为传入的
        if (StringUtils.isNotBlank(reverseBillRequest.getReverseBill().getReverseBillNo())) {
            // A caller-supplied number replaces the bill number taken from the template; a blank
            // one leaves it as it is.
            reverseBill.set("billno", reverseBillRequest.getReverseBill().getReverseBillNo());
        }
        // 保存数据
        try (TXHandle tx = TX.required()) {
            try {
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_original_bill",
                        new DynamicObject[]{reverseBill}, null);
                if (!operationResult.isSuccess()) {
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
                // 更新校验通过后发票占用状态
                setInvoiceOccupy(reverseBillRequest.getType(), invoice);
                // 保存关系表
                saveBillRelation(reverseBill, billIds);
                JSONObject json = new JSONObject();
                json.put("billNo", reverseBill.getString("billno"));
                return ResponseVo.success(json.toJSONString());
            } catch (Exception e) {
                // Any exception, including one from the relation save, marks the whole transaction
                // for rollback; it is logged and the returned failure carries its message.
                log.error("创建逆向单据失败", e);
                tx.markRollback();
                return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), e.getMessage());
            }
        }
    }

    /**
     * Validates the invoice against the requested type and edits the request item in place,
     * throwing on the first broken rule. Cancellation needs a paper invoice. Red flush on a
     * special invoice needs an applicant and an info code whose info-sheet record in the invoice's
     * org has status "3". Red flush on an invoice that is neither normal nor special passes with
     * no further checks.
     */
    private void checkCreateReverseBill(BillReverseCreateRequestVo reverseBillRequest, DynamicObject invoice) {
        boolean isCancel = "C".equals(reverseBillRequest.getType());
        String invoiceType = invoice.getString("invoicetype");
        BillReverseCreateRequestItemVo reverseBill = reverseBillRequest.getReverseBill();
        // The empty item is stored back on the request, so processer can read getReverseBill()
        // afterwards without a null check.
        if (reverseBill == null) {
            reverseBill = new BillReverseCreateRequestItemVo();
            reverseBillRequest.setReverseBill(reverseBill);
        }
        if (isCancel) {
            // 作废仅支持纸质发票，并清空红冲相关字段
            if (!InvoiceUtils.isPaperInvoice(invoiceType)) {
                throw new MsgException(String.format("%s%s%s%s%s%s%s",
                        ResManager.loadKDString("发票代码", "BillReverseCreateServiceImpl_7",
                                "imc-sim-webapi", new Object[0]),
                        invoice.getString("invoicecode"), ResManager.loadKDString(",发票号码",
                                "BillReverseCreateServiceImpl_8", "imc-sim-webapi", new Object[0]),
                        invoice.getString("invoiceno"),
                        ResManager.loadKDString("为", "BillReverseCreateServiceImpl_9",
                                "imc-sim-webapi", new Object[0]),
                        InvoiceType.getDescription(invoiceType),
                        ResManager.loadKDString("，无法创建作废单据", "BillReverseCreateServiceImpl_10",
                                "imc-sim-webapi", new Object[0])));
            }
            // Blanked so the overlay in processer does not copy red-flush data onto a cancellation
            // bill.
            reverseBill.setRedReason("");
            reverseBill.setApplicant("");
            reverseBill.setInfoCode("");
            return;
        }
        // Mirrors the cancellation branch: a red-flush bill never keeps a cancellation reason.
        reverseBill.setAbolishReason("");

        if (InvoiceUtils.isNormalInvoice(invoiceType)) {
            // 普票：未传入“退货原因”，则默认“退货原因”是“销货退回”。
            if (StringUtils.isBlank(reverseBill.getRedReason())) {
                // For example, a normal invoice sent with no red reason gets the sales-return
                // code; a non-blank reason is kept as sent.
                reverseBill.setRedReason(RedReasonEnum.SALES_RETURN.getTypeCode());
            }
        } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            // 专票：申请方与信息表编号必填，信息表须存在、已审核成功且未开票
            if (StringUtils.isBlank(reverseBill.getApplicant())) {
                throw new MsgException(String.format("%s%s%s%s%s",
                        ResManager.loadKDString("发票代码", "BillReverseCreateServiceImpl_7",
                                "imc-sim-webapi", new Object[0]),
                        invoice.getString("invoicecode"), ResManager.loadKDString(",发票号码",
                                "BillReverseCreateServiceImpl_8", "imc-sim-webapi", new Object[0]),
                        invoice.getString("invoiceno"),
                        ResManager.loadKDString("申请方不能为空", "BillReverseCreateServiceImpl_11",
                                "imc-sim-webapi", new Object[0])));

            }
            if (StringUtils.isBlank(reverseBill.getInfoCode())) {
                throw new MsgException(String.format("%s%s%s%s%s",
                        ResManager.loadKDString("发票代码", "BillReverseCreateServiceImpl_7",
                                "imc-sim-webapi", new Object[0]),
                        invoice.getString("invoicecode"), ResManager.loadKDString(",发票号码",
                                "BillReverseCreateServiceImpl_8", "imc-sim-webapi", new Object[0]),
                        invoice.getString("invoiceno"),
                        ResManager.loadKDString("信息表编号不能为空", "BillReverseCreateServiceImpl_12",
                                "imc-sim-webapi", new Object[0])));
            }
            // The info code is matched only within the invoice's own org, so the same code under
            // another org counts as not found.
            QFilter qFilter = new QFilter("infocode", "=", reverseBill.getInfoCode())
                    .and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", String.join(",", "status"),
                    qFilter.toArray());
            if (redInfo == null) {
                throw new MsgException(String.format(ResManager.loadKDString("信息表编号%s不存在", "BillReverseCreateServiceImpl_4"
                        , "imc-sim-webapi", new Object[0]), reverseBill.getInfoCode()));
            }
            // Status "4" is tested before "3" so that an already-invoiced sheet gets its own
            // message. Any other value, such as "2", falls through to the not-approved error
            // below.
            if ("4".equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("信息表编号%s已开票，无法重复开票", "BillReverseCreateServiceImpl_5"
                        , "imc-sim-webapi", new Object[0]), reverseBill.getInfoCode()));
            }
            if (!"3".equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("信息表编号%s未审核成功，无法进行红冲", "BillReverseCreateServiceImpl_6"
                        , "imc-sim-webapi", new Object[0]), reverseBill.getInfoCode()));
            }
        }
    }

    /**
     * Sets occupystatus to "1" and persists the invoice within the caller's transaction. For type
     * "B" it also zeroes the remaining red amount and tax on every invoice item before saving.
     */
    private void setInvoiceOccupy(String type, DynamicObject invoice) {
        invoice.set("occupystatus", "1");
        if ("B".equals(type)) {
            // 逆向红冲单需要将发票明细可红冲金额清零
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                item.set("itemremainredamount", BigDecimal.ZERO);
                item.set("itemremainredtax", BigDecimal.ZERO);
            }
        }
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * Links each source bill id to the new reverse bill with relation type "0" and the reverse
     * bill's org, then saves all rows in one call. The ids and the reverse bill's primary key are
     * cast to Long, so they must hold Long values. An empty billIds saves an empty list.
     */
    private void saveBillRelation(DynamicObject reverseBill, Object[] billIds) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(reverseBill.get("orgid"));
        List<DynamicObject> billRelationList = new ArrayList<>(billIds.length);
        for (Object billId : billIds) {
            ReverseBillRelationDTO billRelationDTO = new ReverseBillRelationDTO((Long) billId, (Long) reverseBill.getPkValue(), orgId, "0");
            billRelationList.add(createBillRelation(billRelationDTO));
        }
        ImcSaveServiceHelper.save(billRelationList);
    }
}
