/*
 * Creates a reissue bill for an invoice that already has a reverse bill, and links it to the bills
 * around it. processer parses the request and resolves the caller's invoice to the source bill ids
 * through the inherited checkInvoiceNoExsit. checkCreateReIssueBill then finds the one reverse
 * bill whose invoice code and number match the request, and refuses if that bill already has a
 * reissue. The reissue bill is built from the reverse bill's JSON, overlaid with any caller
 * fields, and saved. Inside the same transaction, saveBillRelation writes relation rows from the
 * reverse bill and from each of its source bills to the new reissue bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.BillReIssueCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractBillReverseServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Open API service for reissue creation; the lookup and relation-building helpers come from
 * AbstractBillReverseServiceImpl.
 */
public class BillReIssueCreateServiceImpl extends AbstractBillReverseServiceImpl {
    private static final Log log = LogFactory.getLog(BillReIssueCreateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // The request carries the invoice code and number used to match a reverse bill, plus an
        // optional reIssueBill item that overrides fields on the new bill.
        BillReverseCreateRequestVo reIssueBillRequest = JSONObject.parseObject(requestVo.getData(), BillReverseCreateRequestVo.class);
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]创建重开单据传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // Only the value of the returned pair is used: the ids of the source bills for the
        // invoice, which become the sbillid filter in checkCreateReIssueBill.
        Pair<DynamicObject, Object[]> invoiceRelationPair = checkInvoiceNoExsit(reIssueBillRequest, false);
        Object[] billIds = invoiceRelationPair.getValue();
        // Lookup failures throw MsgException here, before the transaction opens, so they leave
        // processer without being turned into a ResponseVo.
        DynamicObject reverseBill = checkCreateReIssueBill(reIssueBillRequest, billIds);

        JSONObject reverseBillJson = JSONObject.parseObject(SerializationUtils.toJsonString(reverseBill));
        // A billsourcetype of "B" is the same test checkCreateReIssueBill uses to match on the
        // blue invoice fields, and it selects the red-flush variant in createReIssueBill.
        boolean isRedFlush = "B".equals(reverseBillJson.getString("billsourcetype"));
        DynamicObject reIssueBill = WorkbenchReverseHelper.createReIssueBill(reverseBillJson, isRedFlush);
        BillReIssueCreateRequestItemVo reIssueBillRequestItem = reIssueBillRequest.getReIssueBill();
        // Caller fields are copied over the generated bill only when the item is present. billno
        // is replaced only by a non-blank value, so an empty reIssueBillNo keeps the number the
        // helper produced.
        if (reIssueBillRequestItem != null) {
            WorkbenchReverseHelper.overrideJson2Dynamic(JSONObject.parseObject(JSONObject.toJSONString(reIssueBillRequestItem)), reIssueBill, false);
            if (StringUtils.isNotBlank(reIssueBillRequestItem.getReIssueBillNo())) {
                reIssueBill.set("billno", reIssueBillRequestItem.getReIssueBillNo());
            }
        }

        // The save and the relation writes share one transaction. A save that reports failure
        // returns early without markRollback, while any exception from either step marks the
        // rollback.
        try (TXHandle tx = TX.required()) {
            try {
                OperationResult operationResult = ImcSaveServiceHelper.saveOperate("sim_original_bill",
                        new DynamicObject[]{reIssueBill}, null);
                if (!operationResult.isSuccess()) {
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(),
                            OperationConstant.getErrorMsg(operationResult));
                }

                // Relations are written only after a successful save, because they need the id of
                // the saved reissue bill.
                saveBillRelation(reverseBill, reIssueBill);
                JSONObject json = new JSONObject();
                json.put("billNo", reIssueBill.getString("billno"));
                return ResponseVo.success(json.toJSONString());
            } catch (Exception e) {
                tx.markRollback();
                return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), e.getMessage());
            }
        }
    }

    private DynamicObject checkCreateReIssueBill(BillReverseCreateRequestVo reIssueBillRequest, Object[] billIds) {
        // Relation type "0" rows point from a source bill (sbillid) to its reverse bill (tbillid),
        // so this collects every reverse bill of the source bills.
        QFilter qFilter = new QFilter("relationtype", "=", "0").and("sbillid", "in", billIds);
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation", "tbillid", qFilter.toArray());
        if (billRelations.length == 0) {
            throw new MsgException(ResManager.loadKDString("未找到对应逆向单", "BillReIssueCreateServiceImpl_0", "imc-sim-webapi"));
        }
        qFilter = new QFilter("id", "in", Arrays.stream(billRelations)
                .map(billRelation -> billRelation.getLong("tbillid")).toArray());
        // Only the fields needed for matching and for the type test are loaded at this point; the
        // full bill is loaded once a match is found.
        DynamicObject[] reverseBills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "invoicecode", "invoiceno", "blueinvoicecode", "blueinvoiceno",
                        "validstate", "billsourcetype"),
                qFilter.toArray());
        DynamicObject reverseBill = null;
        // The first match wins. For example, a "B" bill with blue invoice code 11 and number 22
        // matches a request for invoice 11/22 even if its own invoice fields differ; any other
        // type is matched on invoicecode and invoiceno.
        for (DynamicObject bill : reverseBills) {
            if ("B".equals(bill.getString("billsourcetype"))) {
                if (bill.getString("blueinvoicecode").equals(reIssueBillRequest.getInvoiceCode())
                        && bill.getString("blueinvoiceno").equals(reIssueBillRequest.getInvoiceNo())) {
                    reverseBill = bill;
                    break;
                }
            } else {
                if (bill.getString("invoicecode").equals(reIssueBillRequest.getInvoiceCode())
                        && bill.getString("invoiceno").equals(reIssueBillRequest.getInvoiceNo())) {
                    reverseBill = bill;
                    break;
                }
            }
        }
        // If nothing matches, no reverse bill is found for this invoice.
        if (reverseBill == null) {
            throw new MsgException(ResManager.loadKDString("未找到对应逆向单", "BillReIssueCreateServiceImpl_0", "imc-sim-webapi"));
        } else {
            // A type "1" relation whose source is this reverse bill means a reissue already
            // exists, so a second one is refused.
            qFilter = new QFilter("relationtype", "=", "1").and("sbillid", "=", reverseBill.getPkValue());
            if (QueryServiceHelper.exists("sim_bill_relation", qFilter.toArray())) {
                throw new MsgException(ResManager.loadKDString("该发票存在对应重开单", "BillReIssueCreateServiceImpl_1", "imc-sim-webapi"));
            }
            // The bill is reloaded with all fields so that the JSON serialized in processer holds
            // the complete bill rather than the partial field set.
            reverseBill = BusinessDataServiceHelper.loadSingle(reverseBill.getPkValue(), "sim_original_bill");
        }
        return reverseBill;
    }

    private void saveBillRelation(DynamicObject reverseBill, DynamicObject reIssueBill) {
        // The reverse bill's organisation is stamped on every relation created below.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(reverseBill.get("orgid"));
        List<DynamicObject> relationList = new ArrayList<>(4);
        // The first relation is type "1" from the reverse bill to the reissue bill;
        // checkCreateReIssueBill tests for this relation to block duplicates.
        ReverseBillRelationDTO reverseBillRelationDTO = new ReverseBillRelationDTO(reverseBill.getLong("id"),
                reIssueBill.getLong("id"), orgId, "1");
        relationList.add(createBillRelation(reverseBillRelationDTO));

        // Every relation whose target is the reverse bill is loaded, whatever its type. Each one
        // yields a type "0" relation from its source bill to the reissue bill. For example, two
        // such rows give three relations in total.
        QFilter qFilter = new QFilter("tbillid", "=", reverseBill.getPkValue());
        DynamicObject[] reverseBillRelations = BusinessDataServiceHelper.load("sim_bill_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_relation"), qFilter.toArray());
        for (DynamicObject reverseBillRelation : reverseBillRelations) {
            ReverseBillRelationDTO reIssueBillRelationDTO = new ReverseBillRelationDTO(reverseBillRelation.getLong("sbillid"),
                    reIssueBill.getLong("id"), orgId, "0");
            relationList.add(createBillRelation(reIssueBillRelationDTO));
        }
        // All relations are saved in one call inside the caller's transaction, so an exception
        // here rolls back the saved reissue bill too.
        ImcSaveServiceHelper.save(relationList);
    }
}
