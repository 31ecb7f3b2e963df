package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * The rules a pushed bill must meet before it is kept; each check answers success or the first
 * failure, naming the bill (and the line, 1-based).
 */
public class BillValidaterHelper {

    /** Invoice types a bill may ask for: paper and electronic VAT invoices and all-electronic ones. */
    private static final Set<String> INVOICE_TYPES = ImmutableSet.of("004", "007", "026", "028", "81", "82");

    /** Fills the seller's name the bill lacks from the enterprise of its tax number. */
    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        for (BillVo bill : bills) {
            if (isBlank(bill.getSellerName())) {
                DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "name",
                        new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
                if (enterprise != null) {
                    bill.setSellerName(enterprise.getString("name"));
                }
            }
        }
    }

    /** A bill number not pushed twice in the request, a known invoice type and 0/1 flags (issue automatically only when fully checked). */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum type, boolean checkFlags, BillCheckProcessDto process) {
        if (billNos.contains(bill.getBillNo())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]重复推送", bill);
        }
        if (!INVOICE_TYPES.contains(bill.getInvoiceType())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]发票种类不合法", bill);
        }
        if (checkFlags && (!zeroOrOne(bill.getAutoInvoice()) || !zeroOrOne(bill.getAutoMerge()) || !zeroOrOne(bill.getIncludeTaxFlag()))) {
            return fail(ApiErrCodeEnum.BILL_PUSH_IS_AUTO, "单据编号[%s]自动开票、自动合并或含税标志只能为0或1", bill);
        }
        return ok();
    }

    /** A deduction (tax on the difference) only on all-electronic invoices. */
    public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum type) {
        if (bill.getDeduction() != null && bill.getDeduction().signum() != 0 && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]差额扣除仅支持数电发票", bill);
        }
        return ok();
    }

    /** Turns the open API's special types (03, 04, 05, 06) into the bill's (E03 ...). */
    public static void validSpecialType(BillVo bill) {
        if (bill.getSpecialType() != null && bill.getSpecialType().matches("0[3-6]")) {
            bill.setSpecialType("E" + bill.getSpecialType());
        }
    }

    /** A buyer name; a special invoice also a valid buyer tax number. */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum type) {
        if (isBlank(bill.getBuyerName())) {
            return fail(ApiErrCodeEnum.NON_BUYER_INFO, "单据编号[%s]购方名称不能为空", bill);
        }
        if (InvoiceUtils.isSpecialInvoice(bill.getInvoiceType()) && !RegexUtil.isNsrsbh(bill.getBuyerTaxpayerId())) {
            return fail(ApiErrCodeEnum.ILLEGAL_BUYER_INFO, "单据编号[%s]专用发票购方税号不合法", bill);
        }
        return ok();
    }

    /** The seller's name as the enterprise has it; all-electronic invoices only for an enterprise that may issue them. */
    public static ApiResult validBillSeller(BillVo bill, DynamicObject enterprise, DynamicObject sellerInvoiceSetting, ValidTypeEnum type) {
        if (!enterprise.getString("name").equals(bill.getSellerName())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR, "单据编号[%s]销方名称与税号不一致", bill);
        }
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && !enterprise.getBoolean("allele")) {
            return fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR, "单据编号[%s]销方未开通数电开票", bill);
        }
        return ok();
    }

    /**
     * Each line: goods name, amount and one of the tax rates the project holds; quantity times price within 0.01 of
     * the amount; the tax worked out when not given (from a tax-inclusive amount and price when the bill
     * includes tax; lines that carry their tax-inclusive amount and tax, as an invoice's do, are
     * already split). The bill's amount, tax and total are the sums of its lines.
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum type) {
        if (bill.getBillDetail().isEmpty()) {
            return fail(ApiErrCodeEnum.NON_DETAIL_LINE, "单据编号[%s]明细行不能为空", bill);
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            boolean inclusive = bill.getIncludeTaxFlag() == 1 && (detail.getIncludeTaxAmount() == null || detail.getTaxAmount() == null);
            String line = String.format(ResManager.loadKDString("单据编号[%1$s]第%2$s行", "BillValidaterHelper_0", "imc-sim-common"), bill.getBillNo(), i + 1);
            if (isBlank(detail.getGoodsName()) || detail.getAmount() == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), line + ResManager.loadKDString("商品名称和金额不能为空", "BillValidaterHelper_1", "imc-sim-common"));
            }
            BigDecimal rate = isBlank(detail.getTaxRate()) || !detail.getTaxRate().matches("0(\\.\\d+)?|1") ? null : new BigDecimal(detail.getTaxRate());
            if (rate == null || java.util.Arrays.stream(ApiVerifyUtil.getFloatTaxRate()).noneMatch(legal -> new BigDecimal(legal).compareTo(rate) == 0)) {
                return ResponseVo.fail(ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode(), line + ApiErrCodeEnum.ILLEGAL_TAX_RATE.getMsg());
            }
            if (!isBlank(detail.getQuantity()) && !isBlank(detail.getPrice()) && new BigDecimal(detail.getQuantity()).multiply(new BigDecimal(detail.getPrice()))
                    .setScale(2, RoundingMode.HALF_UP).subtract(detail.getAmount()).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), line + ResManager.loadKDString("数量乘以单价与金额不一致", "BillValidaterHelper_2", "imc-sim-common"));
            }
            if (detail.getTaxAmount() == null) {
                detail.setTaxAmount(inclusive
                        ? detail.getAmount().subtract(detail.getAmount().divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP))
                        : detail.getAmount().multiply(rate).setScale(2, RoundingMode.HALF_UP));
            }
            if (inclusive) {
                detail.setIncludeTaxAmount(detail.getAmount());
                detail.setAmount(detail.getAmount().subtract(detail.getTaxAmount()));
                BigDecimal price = isBlank(detail.getQuantity()) ? null : UnitPriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()));
                if (price != null && !isBlank(detail.getPrice())) {
                    detail.setIncludeTaxPrice(detail.getPrice());
                    detail.setPrice(price.stripTrailingZeros().toPlainString());
                }
            } else {
                detail.setIncludeTaxAmount(detail.getAmount().add(detail.getTaxAmount()));
            }
            amount = amount.add(detail.getAmount());
            tax = tax.add(detail.getTaxAmount());
        }
        bill.setTotalAmount(amount);
        bill.setTotalTaxAmount(tax);
        bill.setIncludeTaxAmount(amount.add(tax));
        return ok();
    }

    /** The construction (E03), estate-sale (E05) or estate-lease (E06) details the special type needs. */
    public static ApiResult validAllESpecial(BillVo bill) {
        if ("E03".equals(bill.getSpecialType()) && bill.getBuildInfo() == null) {
            return fail(ApiErrCodeEnum.ALLE_BUILD_NULL, "单据编号[%s]" + ApiErrCodeEnum.ALLE_BUILD_NULL.getMsg(), bill);
        }
        if ("E05".equals(bill.getSpecialType()) && bill.getEstateSaleInfo() == null) {
            return fail(ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL, "单据编号[%s]" + ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getMsg(), bill);
        }
        if ("E06".equals(bill.getSpecialType()) && bill.getEstateLeaseInfo() == null) {
            return fail(ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL, "单据编号[%s]" + ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getMsg(), bill);
        }
        return ok();
    }

    private static ApiResult ok() {
        return ApiResult.success(null);
    }

    private static ApiResult fail(ApiErrCodeEnum code, String message, BillVo bill) {
        return ResponseVo.fail(code.getCode(), String.format(message, bill.getBillNo()));
    }

    private static boolean zeroOrOne(int flag) {
        return flag == 0 || flag == 1;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
