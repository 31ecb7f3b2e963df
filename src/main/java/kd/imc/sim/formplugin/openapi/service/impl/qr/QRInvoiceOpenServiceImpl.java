/*
 * Handles a scan-to-invoice submission by parsing the request data into a ScanInvoiceVo and
 * routing it by bill source. Gift receipts go to giftReceiptIssue, which marks the receipt as
 * taken, builds a sim_vatinvoice from it with the buyer fields of the request, saves it and puts
 * it on the issue queue. Other requests look up sim_original_bill by bill number. If none exists,
 * the bill is forwarded to BillPushServiceImpl as a one-element push using the QR key's system
 * code. If one exists, its buyer fields are overwritten and auto-issue is started for that bill
 * alone.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanInvoiceVo;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;

/**
 * 微信扫码提交开票接口
 */
public class QRInvoiceOpenServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRInvoiceOpenServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request is rejected before any field is read.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        ScanInvoiceVo scanInvoiceVo = null;
        // Blank data leaves scanInvoiceVo null, so the check below rejects both missing data and a
        // payload without a bill.
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            scanInvoiceVo = JSON.parseObject(requestVo.getData(), ScanInvoiceVo.class);
        }
        if (scanInvoiceVo == null || scanInvoiceVo.getBill() == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        LOGGER.info("QRInvoiceOpen 入参: " + JSONObject.toJSONString(requestVo));

        BillVo billVo = scanInvoiceVo.getBill();
        // The "giftReceipt" source skips the original-bill lookup entirely and never reaches
        // BillPushServiceImpl.
        if ("giftReceipt".equals(scanInvoiceVo.getBillSource())) {
            return giftReceiptIssue(scanInvoiceVo, billVo);
        }

        // Loads every property of sim_original_bill whose billno matches; a null result means no
        // such bill and selects the push path below.
        DynamicObject billDO = BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), new QFilter("billno", "=", scanInvoiceVo.getBillNo()).toArray());
        BillPushServiceImpl billPushService = new BillPushServiceImpl();
        // 关联扫码即时开票设置
        if (billDO == null) {
            // 二维码Key
            String qrKey = scanInvoiceVo.getQrKey();

            DynamicObject qrKeyDO;
            // A KDBizException from the QR key lookup becomes a failure carrying its message;
            // other exceptions are not caught here.
            try {
                qrKeyDO = ScanApiHelper.getQrKeyDynamicObject(qrKey);
            } catch (KDBizException e) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
            }

            List<BillVo> billList = new ArrayList<>(1);
            // The flag and WeChat id are set before serialisation so the pushed bill carries them.
            billVo.setAutoInvoice(1);
            billVo.setWxId(scanInvoiceVo.getUserId());
            billList.add(billVo);

            // The request object is reused: its data becomes a JSON array holding just this bill,
            // and its system code comes from the QR key record, so the push service treats it as
            // an ordinary bill push.
            requestVo.setData(JSON.toJSONString(billList));
            requestVo.setBusinessSystemCode(qrKeyDO.getString("systemcode"));
            return billPushService.processer(requestVo);
        }
        // 更新购方信息
        billDO.set("buyername", billVo.getBuyerName());
        billDO.set("buyertaxno", billVo.getBuyerTaxpayerId());
        billDO.set("buyeraddr", billVo.getBuyerAddressAndTel());
        billDO.set("buyerbank", billVo.getBuyerBankAndAccount());
        billDO.set("buyerphone", billVo.getBuyerRecipientPhone());
        billDO.set("buyeremail", billVo.getBuyerRecipientMail());
        billDO.set("buyerproperty", billVo.getBuyerProperty());
        billDO.set("wxid", scanInvoiceVo.getUserId());
        // The buyer changes are persisted before auto-issue starts, so the issue works from the
        // updated bill.
        ImcSaveServiceHelper.update(billDO);

        // autoMerge stays empty and autoInvoice holds only this bill's primary key, so one bill is
        // issued without merging.
        Set<Object> autoInvoice = new HashSet<>(1);
        Set<Object> autoMerge = new HashSet<>(1);
        autoInvoice.add(billDO.getPkValue());
        billPushService.executeAutoIssueInvoice(autoInvoice, autoMerge);
        return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_2", "imc-sim-webapi", new Object[0]), null);
    }

    /**
     * Turns a gift receipt into a VAT invoice, answering success also when the receipt was already
     * handled and failure only when the bill number is unknown.
     */
    private ApiResult giftReceiptIssue(ScanInvoiceVo scanInvoiceVo, BillVo billVo) {
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle(
                "sim_gift_receipt", "receiptstate", new QFilter("billno", "=", scanInvoiceVo.getBillNo()).toArray());
        if (giftReceipt == null) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未查询到小票码", "QRInvoiceOpenServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }
        // Only receipts in state "1" go on; any other state returns success without changes, so a
        // repeated submission is answered as successful.
        if (!"1".equals(giftReceipt.getString("receiptstate"))) {
            return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_2", "imc-sim-webapi", new Object[0]), null);
        }

        // The same order number is written to both the receipt and the invoice, linking the two
        // records.
        String orderNo = UUID.randomUUID();

        // The receipt is reloaded in full, since the first query fetched only receiptstate and the
        // copy below needs every field.
        giftReceipt = BusinessDataServiceHelper.loadSingle(giftReceipt.getPkValue(), "sim_gift_receipt");
        giftReceipt.set("buyerphone", billVo.getBuyerRecipientPhone());
        giftReceipt.set("receiptstate", "2");
        giftReceipt.set("orderno", orderNo);
        // The receipt is saved as state "2" before the invoice is built, so a later call for the
        // same bill number stops at the state check.
        ImcSaveServiceHelper.save(giftReceipt);

        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(giftReceipt, invoice, false, true, true);

        invoice.set("buyername", billVo.getBuyerName());
        invoice.set("buyertaxno", billVo.getBuyerTaxpayerId());
        invoice.set("buyeraddr", billVo.getBuyerAddressAndTel());
        invoice.set("buyerbank", billVo.getBuyerBankAndAccount());
        invoice.set("buyerphone", billVo.getBuyerRecipientPhone());
        invoice.set("buyeremail", billVo.getBuyerRecipientMail());
        invoice.set("buyerproperty", billVo.getBuyerProperty());
        invoice.set("invoicetype", billVo.getInvoiceType());
        // Net amount is total minus tax, e.g. totalamount 113.00 and totaltax 13.00 give 100.00.
        invoice.set("invoiceamount", invoice.getBigDecimal("totalamount").subtract(invoice.getBigDecimal("totaltax")));
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org")));
        invoice.set("createtime", new Date());
        invoice.set("buyertype", "12");
        invoice.set("specialtype", "00");
        // billdate takes the receipt's creation time, while createtime above is the moment of this
        // call.
        invoice.set("billdate", giftReceipt.get("createtime"));
        invoice.set("issuetype", "0");
        invoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        invoice.set("batchbelong", invoice.getString("billno"));
        invoice.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        // These status fields are set to empty strings so values copied from the receipt do not
        // carry over.
        invoice.set("billstatus", "");
        invoice.set("issuewritebackstatus", "");
        invoice.set("abolishwritebackstatus", "");
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("orderno", orderNo);
        invoice.set("wxid", scanInvoiceVo.getUserId());
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // A row of type "1" sets the row just before it to type "2". Each row's amount is
        // taxamount minus tax, e.g. 113 - 13 = 100, and unitprice is derived from that amount and
        // num.
        for (int i = 0; i < invoiceItems.size(); i++) {
            DynamicObject invoiceItem = invoiceItems.get(i);
            if ("1".equals(invoiceItem.getString("rowtype"))) {
                invoiceItems.get(i - 1).set("rowtype", "2");
            }
            BigDecimal amount = invoiceItem.getBigDecimal("taxamount").subtract(invoiceItem.getBigDecimal("tax"));
            invoiceItem.set("amount", amount);
            invoiceItem.set("unitprice", UnitPriceHelper.calcPriceOrNum(amount, invoiceItem.getBigDecimal("num")));
        }
        ImcSaveServiceHelper.save(invoice);

        // The invoice is submitted to the issue queue only after it has been saved.
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoice});

        return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_2", "imc-sim-webapi", new Object[0]), null);
    }
}
