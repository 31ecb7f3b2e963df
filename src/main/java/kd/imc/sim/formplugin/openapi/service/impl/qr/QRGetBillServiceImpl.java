/*
 * Answers a scan-to-invoice request with the pending invoice application bill for a scanned QR
 * code, serialized as JSON. processer parses the request and routes it. Gift-receipt codes go to
 * queryGiftReceipt. A bill already stored under the bill number is returned directly once its
 * amount matches. Anything else goes through oldScan, which builds a one-line bill from the QR
 * key's goods or pulls the order from the ERP system, lets setBill fill seller, device and fixed
 * flags, then validates the result in checkAndSetBill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsg2Erp;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanInvoiceVo;
import kd.imc.sim.common.vo.openapi.SendErpVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * Holds no instance fields, only the static logger, so one instance can serve concurrent requests.
 */
public class QRGetBillServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRGetBillServiceImpl.class);

    /**
     * Returns the "data empty" failure both when the request or its data is blank and when the
     * JSON parses to null. Inside the try, a KDBizException keeps its own message in the failure,
     * while any other exception is logged and answered with the generic scan error message.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null != requestVo && !StringUtils.isBlank(requestVo.getData())) {
            ScanInvoiceVo scanInvoiceVo = null;
            if (StringUtils.isNotEmpty(requestVo.getData())) {
                scanInvoiceVo = JSON.parseObject(requestVo.getData(), ScanInvoiceVo.class);
            }
            if (scanInvoiceVo == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("数据传入为空", "QRGetBillServiceImpl_0", "imc-sim-webapi"));
            }
            LOGGER.info("QRGetBill 入参：" + requestVo.getData());
            try {
                // A zero scanned amount is rejected before any lookup, since later steps compare
                // it with stored totals and split it into net amount and tax.
                if (MathUtils.isZero(scanInvoiceVo.getAmount())) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("扫码开票金额不能为0", "QRGetBillServiceImpl_2", "imc-sim-webapi"));
                }
                // 小票码查询特殊处理
                if ("giftReceipt".equals(scanInvoiceVo.getBillSource())) {
                    // Gift-receipt requests are answered before the QR key lookup, so they need no
                    // qrKey.
                    return queryGiftReceipt(scanInvoiceVo);
                }
                DynamicObject qrKeyDO = ScanApiHelper.getQrKeyDynamicObject(scanInvoiceVo.getQrKey());
                // A QR key with scan type "0" is, per its message, one for submitting buyer header
                // details, so it cannot be used to fetch an order.
                if ("0".equals(qrKeyDO.getString("scantype"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("扫码提交抬头的qrKey不支持查询订单", "QRGetBillServiceImpl_3", "imc-sim-webapi"));
                }
                // 优先处理，非自动移交或已经开过的扫码单据
                DynamicObject originalBill = ScanApiHelper.getOriginalBillDynamicObject(scanInvoiceVo.getBillNo());
                // A stored bill found under the request's bill number takes priority over the ERP
                // and default-goods paths. It is returned as stored, apart from system source,
                // creator and invoice types.
                if (originalBill != null) {
                    // compareTo ignores scale, so 100.0 and 100.00 match; any other difference
                    // fails the request.
                    if (scanInvoiceVo.getAmount().compareTo(originalBill.getBigDecimal("totalamount")) != 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("二维码金额与订单金额不一致", "QRGetBillServiceImpl_4", "imc-sim-webapi"));
                    }
                    BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originalBill);
                    //这种为主动移交的数据直接返回
                    billVo.setSystemSource(qrKeyDO.getString("systemcode"));
                    billVo.setCreator("");
                    // 不为空取不为空
                    String invoiceType = originalBill.getString("invoicetype");
                    // The bill's own invoice type wins; the QR key's type is used only when the
                    // bill has none.
                    if (StringUtils.isEmpty(invoiceType)) {
                        invoiceType = qrKeyDO.getString("invoicetype");
                    }
                    // This setInvoiceTypes form is given the type string with the QR key's tax
                    // number and device number, whereas the gift-receipt path passes a ready map.
                    billVo.setInvoiceTypes(invoiceType, qrKeyDO.getString("eqinfotaxno"), qrKeyDO.getString("eqinfono"));
                    LOGGER.info("QRGetBill 开票申请单数据 " + JSON.toJSONString(billVo));
                    return ResponseVo.success(JSON.toJSONString(billVo));
                }
                // A successful oldScan carries the serialized bill string as its data and is
                // re-wrapped as a success; a failure keeps oldScan's error code and message.
                ApiResult result = this.oldScan(scanInvoiceVo, qrKeyDO);
                if (result.getSuccess()) {
                    return ResponseVo.success(result.getData().toString());
                }
                return ResponseVo.fail(result.getErrorCode(), result.getMessage());
            } catch (KDBizException e) {
                return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
            } catch (Exception e) {
                LOGGER.error("QRGetBill Exception ", e);
                return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), ScanApiErrCodeEnum.ERROR.getMsg());
            }
        }
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                ResManager.loadKDString("数据传入为空", "QRGetBillServiceImpl_0", "imc-sim-webapi"));
    }

    /**
     * Looks up a gift receipt by bill number and rejects disabled or expired ones. It then builds
     * a BillVo from the receipt's goods names and line types, adds invoice status for receipts
     * already invoiced, and attaches the invoice types allowed for the receipt's organization.
     */
    private ApiResult queryGiftReceipt(ScanInvoiceVo scanInvoiceVo) {
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle("sim_gift_receipt", "", new QFilter("billno", "=", scanInvoiceVo.getBillNo()).toArray());
        if (giftReceipt == null) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未查询到对应的小票码订单", "QRGetBillServiceImpl_6", "imc-sim-webapi"));
        }
        // The lookup above requests no fields and only serves to find the record; reloading by
        // primary key gives the full object whose fields and items entries are read below.
        giftReceipt = BusinessDataServiceHelper.loadSingle(giftReceipt.getPkValue(), "sim_gift_receipt");
        String receiptState = giftReceipt.getString("receiptstate");
        // State "3" is rejected as disabled and "4" as expired, before the expiry date is looked
        // at.
        if ("3".equals(receiptState)) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("小票码已禁用", "QRGetBillServiceImpl_7", "imc-sim-webapi"));
        }
        if ("4".equals(receiptState)) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("小票码已过期", "QRGetBillServiceImpl_8", "imc-sim-webapi"));
        }
        Date expiringDate = giftReceipt.getDate("expiringdate");
        // Expiry by date applies only to receipts not in state "2". An expired one is saved as
        // state "4", so later queries fail at the check above without comparing dates.
        if (expiringDate != null && new Date().after(expiringDate) && !"2".equals(receiptState)) {
            // 已开票过期不做处理
            giftReceipt.set("receiptstate", "4");
            ImcSaveServiceHelper.save(giftReceipt);
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("小票码已过期", "QRGetBillServiceImpl_8", "imc-sim-webapi"));
        }

        BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, giftReceipt);
        // The receipt holds tax-inclusive and tax totals, so the net total is derived: 113.00
        // inclusive and 13.00 tax give 100.00.
        billVo.setTotalAmount(billVo.getIncludeTaxAmount().subtract(billVo.getTotalTaxAmount()));
        // 默认个人
        billVo.setBuyerProperty(Integer.parseInt("0"));
        DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");
        List<BillDetailVo> billDetails = new ArrayList<>(items.size());
        // Only name and line type are copied per item; a line type of 0 becomes 2, the normal line
        // used by the default-goods path.
        for (DynamicObject item : items) {
            BillDetailVo billDetail = new BillDetailVo();
            billDetail.setGoodsName(item.getString("goodsname"));
            billDetail.setLineProperty(item.getInt("rowtype"));
            if (billDetail.getLineProperty() == 0) {
                billDetail.setLineProperty(2);
            }
            billDetails.add(billDetail);
        }
        billVo.setBillDetail(billDetails);
        // For state "2" the invoice linked by the receipt's order number must exist and be issued.
        // A failed issue and any other non-ok status each give their own failure; only an issued
        // invoice sets valid state 2 and its wxid on the bill.
        if ("2".equals(receiptState)) {
            // 查询发票，将发票申请单数据封装
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "issuestatus", "wxid"), new QFilter("orderno", "=", giftReceipt.getString("orderno")).toArray());
            if (invoice == null) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未查询到发票信息", "QRGetBillServiceImpl_9", "imc-sim-webapi"));
            }
            String issueStatus = invoice.getString("issuestatus");
            if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("开票失败，请联系商家重新开票", "QRGetBillServiceImpl_10", "imc-sim-webapi"));
            }
            if (!IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("开票中，请耐心等待，长时间处于开票中请联系商家", "QRGetBillServiceImpl_11", "imc-sim-webapi"));
            }
            billVo.setValidState(Integer.parseInt("2"));
            billVo.setWxId(invoice.getString("wxid"));
        }

        // 后台配置支持便默认支持所有
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"));
        // Settings for the receipt's organization give a comma-separated type list. trimResults
        // and omitEmptyStrings turn "a, ,b" into the two types a and b, each mapped to the same
        // limit value.
        DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle("bdm_st_qr_code_manage", "invoicetype", new QFilter("orgid", "=", orgId).toArray());
        Map<String, BigDecimal> map = new HashMap<>();
        if (giftSetting != null) {
            List<String> invoiceArray = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(giftSetting.getString("invoicetype"));
            for (String invoiceType : invoiceArray) {
                map.put(invoiceType, new BigDecimal("99999999999"));
            }
        } else {
            // Without settings, the four electronic types listed here are allowed with the same
            // limit value.
            map.put(InvoiceType.ALL_E_NORMAL.getTypeCode(), new BigDecimal("99999999999"));
            map.put(InvoiceType.ALL_E_SPECIAL.getTypeCode(), new BigDecimal("99999999999"));
            map.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
            map.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
        }

        billVo.setInvoiceTypes(map);

        return ResponseVo.success(JSON.toJSONString(billVo));
    }

    /**
     * Builds the bill either from the QR key's default goods or from the ERP order fetched by bill
     * number through the QR key's system code, then completes and validates it. A failed ERP call
     * returns the ERP's code and message unchanged. When validation fails and the request carries
     * its own system code, an ORDER.STATUS callback with "bill.check.error" and the check message
     * goes to that system before the failure is returned.
     */
    public ApiResult oldScan(ScanInvoiceVo scanInvoiceVo, DynamicObject qrKeyDO) {
        BillVo billVo;
        if (qrKeyDO.getBoolean("defaultgoods")) {
            billVo = defaultGoodsConvert2BillVo(qrKeyDO, scanInvoiceVo);
            LOGGER.info("QR.GET.BILL-默认开票项数据：" + JSON.toJSONString(billVo));
        } else {
            // scanInvoiceVo 封装请求参数返回dto
            CallbackResponseVo resp = SendMsg2Erp.send(qrKeyDO.getString("systemcode"), "GET.ORDER", scanInvoiceVo.getBillNo());
            if (!ApiErrCodeEnum.OK.getCode().equals(resp.getCode())) {
                return ResponseVo.fail(resp.getCode(), resp.getMessage());
            }
            billVo = JSON.parseObject(resp.getData(), BillVo.class);
            if (1 == billVo.getCancalState()) {
                // 1==同步单据是否已经作废
                return ResponseVo.fail(ApiErrCodeEnum.QR_ORDER_CANCAL.getCode(), ApiErrCodeEnum.QR_ORDER_CANCAL.getMsg());
            }
            LOGGER.info("QR.GET.BILL-拉取的开票单：" + JSON.toJSONString(billVo));
            // 按含税标志补全金额、税额与价税合计
            erpBillWarpData(billVo);
        }
        setBill(billVo, qrKeyDO, scanInvoiceVo);
        ApiResult apiResult = checkAndSetBill(billVo);
        if (!apiResult.getSuccess()) {
            if (StringUtils.isNotEmpty(scanInvoiceVo.getSystemCode())) {
                SendMsg2Erp.callBackMsg(scanInvoiceVo.getSystemCode(), "ORDER.STATUS",
                        SendErpVo.createMsg("bill.check.error", apiResult.getMessage(),
                                qrKeyDO.getString("eqinfotaxno"), scanInvoiceVo.getBillNo()));
            }
            return apiResult;
        }
        return ResponseVo.success(JSON.toJSONString(billVo));
    }

    /**
     * Completes each detail line's net amount, tax and tax-inclusive amount according to the
     * bill's include-tax flag, then sums line taxes into the bill. With flag 1 the ERP amount is
     * tax-inclusive: 113.00 at rate 0.13 gives 113.00/1.13 = 100.00 net and 13.00 tax.
     */
    private void erpBillWarpData(BillVo billVo) {
        List<BillDetailVo> billDetail = billVo.getBillDetail();
        BigDecimal totalTax = new BigDecimal(0);
        for (BillDetailVo detailVo : billDetail) {
            // MathUtils.isZero 空值 0 0.00 0.0 0.000 0E-10
            if (billVo.getIncludeTaxFlag() == 1) {
                detailVo.setIncludeTaxAmount(detailVo.getAmount());
                detailVo.setAmount(detailVo.getAmount().divide(new BigDecimal("1").add(new BigDecimal(detailVo.getTaxRate())), 2, BigDecimal.ROUND_HALF_UP));
                detailVo.setTaxAmount(detailVo.getIncludeTaxAmount().subtract(detailVo.getAmount()));
            } else if (MathUtils.isZero(detailVo.getTaxAmount())) {
                detailVo.setTaxAmount(detailVo.getAmount().multiply(new BigDecimal(detailVo.getTaxRate()))
                        .setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            // Under flag 1 the net amount is recomputed as inclusive minus tax, so net plus tax
            // equals the inclusive amount exactly after rounding.
            if (billVo.getIncludeTaxFlag() == 1) {
                detailVo.setAmount(detailVo.getIncludeTaxAmount().subtract(detailVo.getTaxAmount()));
            } else {
                detailVo.setIncludeTaxAmount(detailVo.getAmount().add(detailVo.getTaxAmount()));
            }
            totalTax = totalTax.add(detailVo.getTaxAmount());
        }
        billVo.setTotalTaxAmount(totalTax);

        // Under flag 1 the ERP bill total is treated as tax-inclusive and split the same way:
        // 226.00 with line taxes summing to 26.00 leaves 200.00 net. Without flag 1, bill totals
        // other than tax stay as received.
        if (billVo.getIncludeTaxFlag() == 1) {
            billVo.setIncludeTaxAmount(billVo.getTotalAmount());
            billVo.setTotalAmount(billVo.getIncludeTaxAmount().subtract(billVo.getTotalTaxAmount()));
        }
    }

    /**
     * Sets the bill date to today as yyyy-MM-dd in the server's default time zone. Seller name,
     * tax number, address and phone, and bank and account all come from the tax number configured
     * on the QR key, replacing any values the source bill held.
     */
    private void warpSaleInfo(BillVo bill, DynamicObject qrKeyDO) {
        bill.setBillDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        String taxNo = qrKeyDO.getString("eqinfotaxno");
        SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNo(taxNo);
        bill.setSellerName(saleInfo.getSaleName());
        bill.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
        bill.setSellerAddressAndTel(saleInfo.getSaleAddrAndPhone());
        bill.setSellerBankAndAccount(saleInfo.getSaleBankAndBankAcc());
    }


    /**
     * Overwrites the bill number with the scanned one and the device with the QR key's device,
     * whatever the source bill held. It must run before checkAndSetBill, which validates the
     * device and seller fields set here.
     */
    public void setBill(BillVo billVo, DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo) {
        billVo.setBillNo(scanInvoiceVo.getBillNo());
        billVo.setDeviceNo(qrKeyDO.getString("eqinfono"));
        warpSaleInfo(billVo, qrKeyDO);
        // 如果没开票人，拉取设备开票人信息补充
        if (StringUtils.isEmpty(billVo.getDrawer())) {
            // When the drawer is empty, drawer, payee and reviewer are all taken from the device
            // record found by device number and tax number, replacing any payee or reviewer
            // already present.
            DynamicObject equipmentDO = EquipmentUtil.getEquipmentDynamicObjectByDevNo(qrKeyDO.getString("eqinfono"), qrKeyDO.getString("eqinfotaxno"));
            billVo.setDrawer(equipmentDO.getString("drawer"));
            billVo.setPayee(equipmentDO.getString("payee"));
            billVo.setReviewer(equipmentDO.getString("reviewer"));
        }
        // 如果扣除额不为0，按差额征收
        if (billVo.getDeduction() != null && billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
        // 根据二维码配置补充可开票种
        billVo.setInvoiceTypes(qrKeyDO.getString("invoicetype"), qrKeyDO.getString("eqinfotaxno"), qrKeyDO.getString("eqinfono"));
        // The bill-level tax rate is copied from the first detail line, so at least one line is
        // required. An empty list throws IndexOutOfBoundsException, which processer answers with
        // the generic error.
        billVo.setTaxRate(billVo.getBillDetail().get(0).getTaxRate());
        // 1 自动 0 不自动，扫码默认自动
        billVo.setAutoInvoice(1);
        // Priority and bill property are set to 1 for every scanned bill.
        billVo.setPriority(1);
        billVo.setBillProperty(1);
        if (billVo.getDeduction() != null && billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
    }

    // 获取扫码配置的开票项信息
    public BillVo defaultGoodsConvert2BillVo(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo) {
        // Builds a one-line, tax-inclusive bill from the goods configured on the QR key; the
        // inclusive amount is the scanned amount and the rate is the key's tax rate.
        BillVo bill = new BillVo();
        bill.setBillNo(scanInvoiceVo.getBillNo());
        bill.setBillDetail(new ArrayList<>(1));

        String goodsCode = qrKeyDO.getString("goodscode");
        String goodsName = qrKeyDO.getString("goodsname");
        //默认征收方式为普通征收
        bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        bill.setSystemSource(qrKeyDO.getString("systemcode"));
        bill.setDeviceNo(qrKeyDO.getString("eqinfono"));
        // 1 自动 0 不自动，扫码默认自动
        bill.setAutoInvoice(1);
        bill.setIncludeTaxFlag(1);
        bill.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        bill.setTaxRate(qrKeyDO.getString("taxrate"));

        // The goods record must match both code and name. When none does, a KDBizException naming
        // the code is thrown, and processer returns its message as the failure.
        QFilter filter = new QFilter("number", "=", goodsCode);
        filter.and("name", "=", goodsName);
        DynamicObject goodInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info",
                GoodsInfoConstant.SELECT_PROPERTIES, filter.toArray());
        BillDetailVo billDetailVo = new BillDetailVo();
        //默认行性质为正常行
        billDetailVo.setLineProperty(2);
        billDetailVo.setDetailRowNo(1);
        if (null != goodInfo) {
            setBillData(qrKeyDO, scanInvoiceVo, bill, goodInfo, billDetailVo);
            bill.getBillDetail().add(billDetailVo);
            return bill;
        } else {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("商品编码%s不存在", "QRGetBillServiceImpl_14", "imc-sim-webapi"), goodsCode));
        }
    }

    /**
     * Splits the scanned amount by the QR key's rate into net and tax, rounding net half-up to two
     * places and taking tax as the remainder: 100.00 at 0.06 gives 100.00/1.06 = 94.34 net and
     * 5.66 tax. The bill totals and the detail line get the same figures, so line and bill agree.
     */
    public void setBillData(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo, BillVo bill, DynamicObject goodInfo, BillDetailVo billDetailVo) {
        BigDecimal amount = scanInvoiceVo.getAmount()
                .divide(BigDecimal.ONE.add(new BigDecimal(qrKeyDO.getString("taxrate"))), 2, BigDecimal.ROUND_HALF_UP);
        bill.setTotalAmount(amount);
        BigDecimal tax = scanInvoiceVo.getAmount().subtract(amount);
        bill.setTotalTaxAmount(tax);

        billDetailVo.setGoodsCode(qrKeyDO.getString("goodscode"));
        billDetailVo.setGoodsName(qrKeyDO.getString("goodsname"));
        billDetailVo.setSpecification(goodInfo.get("specifications") + "");
        billDetailVo.setUnits(goodInfo.get("unit") + "");
        // 商品资料维护了单价时，按单价计算数量
        String price = goodInfo.get("price") + "";
        // A price that is blank, "0", or zero in exponent form such as "0E-10" counts as not
        // maintained, and the quantity is then left unset.
        if (StringUtils.isNotBlank(price) && !"0".equals(price) && !price.startsWith("0E")) {
            //含税单价按价税合计计算数量，否则按不含税金额计算
            if ("1".equals(goodInfo.get("isinclusive") + "")) {
                billDetailVo.setIncludeTaxPrice(goodInfo.get("price") + "");
                billDetailVo.setPrice(goodInfo.get("prices") + "");
                BigDecimal num = UnitPriceHelper.calcPriceOrNum(bill.getIncludeTaxAmount(), new BigDecimal(billDetailVo.getIncludeTaxPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            } else {
                billDetailVo.setIncludeTaxPrice(goodInfo.get("prices") + "");
                billDetailVo.setPrice(goodInfo.get("price") + "");
                BigDecimal num = UnitPriceHelper.calcPriceOrNum(bill.getTotalAmount(), new BigDecimal(billDetailVo.getPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            }
        }
        // The goods record must have a tax code reference; its number becomes the revenue code.
        billDetailVo.setRevenueCode(goodInfo.getDynamicObject("taxcode").getString("number"));
        String priFlag = goodInfo.get("privilegeflag") + "";
        // An empty privilege flag becomes 0; any other text must parse as an integer.
        billDetailVo.setPrivilegeFlag(StringUtils.isEmpty(priFlag) ? 0 : Integer.parseInt(priFlag));

        billDetailVo.setPrivilegeContent(goodInfo.get("privilegetype") + "");
        billDetailVo.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        billDetailVo.setAmount(amount);
        billDetailVo.setTaxRate(qrKeyDO.getString("taxrate"));
        billDetailVo.setTaxAmount(tax);
    }


    /**
     * 检查并填充单据数据
     *
     * @param billVo
     */
    private ApiResult checkAndSetBill(BillVo billVo) {
        // Checks run in a fixed order and the first failure is returned. The order is device
        // against seller tax number, organization fill, seller enterprise record, seller number
        // match, seller validation, GBK checks on drawer, payee and reviewer, then detail
        // validation. On success the data is just "success", and oldScan serializes the bill
        // itself.
        billVo.setBillProperty(1);
        VerifyResult devResult = BaseCheckService.checkDevNo(billVo.getDeviceNo(), billVo.getSellerTaxpayerId());
        if (!devResult.isSucceed()) {
            return ResponseVo.fail(devResult.getCode(), devResult.getDesc());
        }
        //支持通过配置补充所属组织-默认自动补充
        Map<String, String> orgInfo = ApiVerifyUtil.checkAndFillOrgCode(billVo.getSellerTaxpayerId(), billVo.getOrgCode(), billVo.getDeviceNo());
        // A non-empty checkMsg means the organization could not be resolved; otherwise the orgId
        // from the same map is parsed as a long onto the bill.
        if (StringUtils.isNotEmpty(orgInfo.get("checkMsg"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]存在错误[%2$s]", "QRGetBillServiceImpl_21", "imc-sim-webapi"), billVo.getBillNo(), orgInfo.get("checkMsg")));
        }
        billVo.setOrgId(Long.valueOf(orgInfo.get("orgId")));
        QFilter qFilter = new QFilter("number", "=", billVo.getSellerTaxpayerId());
        DynamicObject seller = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"), qFilter.toArray());
        if (null == seller) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "QRGetBillServiceImpl_21", "imc-sim-webapi"), billVo.getBillNo(), billVo.getSellerTaxpayerId()));
        }
        // The invoice setting is limited to records with ischeck "1" and may be absent;
        // validBillSeller receives it as found.
        qFilter = new QFilter("taxno", "=", billVo.getSellerTaxpayerId()).and("ischeck", "=", "1");
        DynamicObject sellerInvoiceSetting = BusinessDataServiceHelper.loadSingle("sim_invoice_setting",
                "invoiceaddr,openuserbank", qFilter.toArray());

        if (!billVo.getSellerTaxpayerId().equals(seller.getString("number"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    ResManager.loadKDString("单据编号传入的销方纳税人识别号不一致", "QRGetBillServiceImpl_17", "imc-sim-webapi"));
        }
        ApiResult validResult = BillValidaterHelper.validBillSeller(billVo, seller, sellerInvoiceSetting,
                ValidTypeEnum.BILL);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // Each person field is optional, but when given it must be valid GBK and at most 16 bytes
        // in GBK, so eight Chinese characters at two bytes each fit and nine do not.
        if (StringUtils.isNotBlank(billVo.getDrawer()) && (!GBKUtils.checkValidGbk(billVo.getDrawer()) || GBKUtils.getGBKLength(billVo.getDrawer()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节", "QRGetBillServiceImpl_21", "imc-sim-webapi"), billVo.getBillNo(), billVo.getDrawer(), 16));
        }
        if (StringUtils.isNotBlank(billVo.getPayee()) && (!GBKUtils.checkValidGbk(billVo.getPayee()) || GBKUtils.getGBKLength(billVo.getPayee()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节", "QRGetBillServiceImpl_21", "imc-sim-webapi"), billVo.getBillNo(), billVo.getPayee(), 16));
        }
        if (StringUtils.isNotBlank(billVo.getReviewer()) && (!GBKUtils.checkValidGbk(billVo.getReviewer()) || GBKUtils.getGBKLength(billVo.getReviewer()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节", "QRGetBillServiceImpl_21", "imc-sim-webapi"), billVo.getBillNo(), billVo.getReviewer(), 16));
        }

        // Details are validated with the INVOICE type, while the seller check above used BILL.
        validResult = BillValidaterHelper.validBillDetailEntrance(billVo,
                ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }


        return ResponseVo.success("success");
    }
}
