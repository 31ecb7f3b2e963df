/*
 * Checks that an invoice may serve as the source of a reverse or reissue bill, and builds
 * bill-relation objects for the concrete OpenApiService implementations that extend this class.
 * checkInvoiceNoExsit looks up the invoice by code and number. It applies a fixed series of
 * checks, throwing MsgException at the first one that fails. On success it returns the invoice
 * with the distinct source bill ids linked to it. createBillRelation turns a
 * ReverseBillRelationDTO into a new sim_bill_relation object.
 */
package kd.imc.sim.formplugin.openapi.service.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.BillReIssueCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractBillReverseServiceImpl implements OpenApiService {

    /**
     * The reissue path reads only these seven fields, while the reverse path loads every property
     * of sim_vatinvoice.
     */
    private static final String REISSUE_SELECT_PARAM;

    static {
        REISSUE_SELECT_PARAM = String.join(",", "buyertype", "invoicetype", "invoicecode", "invoiceno", "invoicestatus", "occupystatus", "iselepaper");
    }

    /**
     * 校验发票信息
     *
     * @param isReverse 是否是逆向
     */
    protected Pair<DynamicObject, Object[]> checkInvoiceNoExsit(BillReverseCreateRequestVo reverseVo, boolean isReverse) {
        // 逆向单、重开单描述
        String billDescription = isReverse ? ResManager.loadKDString("逆向", "AbstractBillReverseServiceImpl_0", "imc-sim-webapi") : ResManager.loadKDString("重开","AbstractBillReverseServiceImpl_1", "imc-sim-webapi");
        // Passes when at least one of code or number is non-blank; both values go to the lookup
        // filter as given.
        if (StringUtils.isBlank(reverseVo.getInvoiceCode()) && StringUtils.isBlank(reverseVo.getInvoiceNo())){
            throw new MsgException(ResManager.loadKDString("发票代码发票号码不能同时为空", "AbstractBillReverseServiceImpl_2", "imc-sim-webapi"));
        }
        // 1.查询数据是否存在
        String invoiceSelectParams = isReverse ?
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true) :
                REISSUE_SELECT_PARAM;
        // A missing invoice comes back as null, which the next check turns into a "does not exist"
        // error.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", invoiceSelectParams,
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()).toArray());
        if (invoice == null) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s不存在","AbstractBillReverseServiceImpl_12", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
        }
        // 2.buyertype=4（开票申请单下推）
        if (!"4".equals(invoice.getString("buyertype"))) {
            // Any buyertype other than "4" is rejected, and billDescription puts "reverse" or
            // "reissue" into the message.
            throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s非开票申请单下推，无法创建%3$s单据","AbstractBillReverseServiceImpl_12", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo(), billDescription));
        }
        // 3.不能是数电票
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            throw new MsgException(String.format(ResManager.loadKDString("发票号码%1$s为数电票，暂不支持数电票创建%2$s单据","AbstractBillReverseServiceImpl_17", "imc-sim-webapi"), reverseVo.getInvoiceNo(),billDescription));
        }
        // 判断是否存在开票申请单关联
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation","sbillid",
                new QFilter("tbillid","=",invoice.getPkValue()).toArray());
        // The relation rows link the invoice key (tbillid) to source bills (sbillid). With no row,
        // the invoice has no billing application behind it and gets the same error as the
        // buyertype check.
        if (relations.length == 0) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s非开票申请单下推，无法创建%3$s单据","AbstractBillReverseServiceImpl_12", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo(), billDescription));
        }
        // 4.不能是数电纸票
        if (AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"))) {
            throw new MsgException(String.format(ResManager.loadKDString("发票号码%1$s为数电纸票，暂不支持创建%2$s单据","AbstractBillReverseServiceImpl_17", "imc-sim-webapi"), reverseVo.getInvoiceNo(),billDescription));
        }
        // 5.校验发票占用状态及发票状态
        String billNo="";
        String invoicestatus = invoice.getString("invoicestatus");
        // The reverse path rejects an occupystatus of "1" and an invoicestatus of "3" or "6". The
        // reissue path rejects only invoicestatus "0", so every other status passes there.
        if (isReverse){
            String occupiedStatus = invoice.getString("occupystatus");
            if ("1".equals(occupiedStatus)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s存在对应的逆向单据","AbstractBillReverseServiceImpl_12", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            if ("3".equals(invoicestatus)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s已红冲，无法创建逆向单据","AbstractBillReverseServiceImpl_12", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            if ("6".equals(invoicestatus)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s已作废，无法创建逆向单据","AbstractBillReverseServiceImpl_12", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            // The bill number to check comes from the reverse item here and from the reissue item
            // in the other branch. A null item leaves billNo empty.
            BillReverseCreateRequestItemVo reverseBill = reverseVo.getReverseBill();
            if (reverseBill != null) {
                billNo = reverseBill.getReverseBillNo();
            }
        }else{
            if ("0".equals(invoicestatus) ) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码%1$s,发票号码%2$s未作废或红冲，无法创建重开单据","AbstractBillReverseServiceImpl_12", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            BillReIssueCreateRequestItemVo reIssueBill = reverseVo.getReIssueBill();
            if (reIssueBill != null) {
                billNo = reIssueBill.getReIssueBillNo();
            }
        }
        // A blank billNo skips the uniqueness check, so a request without a bill number is not
        // checked against sim_original_bill.
        if (StringUtils.isNotBlank(billNo)){
            // 校验单据编号
            boolean exists = QueryServiceHelper.exists("sim_original_bill", new QFilter("billno", "=", billNo).toArray());
            if (exists){
                throw new MsgException(String.format(ResManager.loadKDString("单据编号%s已存在，请重新输入", "AbstractBillReverseServiceImpl_11", "imc-sim-webapi"), billNo));
            }
        }
        // Pairs the invoice with the distinct sbillid values as an Object[] of Longs. For example,
        // relations with sbillid 10, 10 and 12 give [10, 12].
        return Pair.of(invoice, Arrays.stream(relations).map(r -> r.getLong("sbillid")).distinct().toArray());
    }

    /**
     * Builds a new sim_bill_relation object and copies the DTO's fields into it through
     * bean2DynamicObject. No save happens in this method, so the caller must persist the returned
     * object.
     */
    protected DynamicObject createBillRelation(ReverseBillRelationDTO billRelationDTO) {
        DynamicObject billRelation = BusinessDataServiceHelper.newDynamicObject("sim_bill_relation");
        DynamicObjectUtil.bean2DynamicObject(billRelationDTO, billRelation);
        return billRelation;
    }
}
