/*
 * Holds one downloaded sheet. The constructor fixes 17 of its fields, and only getters read them
 * afterwards. applyDate and the line list are set only through setters, and multiTaxRateFlag
 * through both the constructor and a setter. So a sheet built by the constructor alone has a null
 * apply date and null lines until those setters are called.
 */
package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.openapi.InvoiceDetailVo;

/**
 * One downloaded red information sheet as the open API gives it, with its lines.
 */
public class ResponseRedInfoBillVo {

    private String serialNo;

    private String redInfoBillNo;

    private String status;

    private String statusDescribe;

    private String originalInvoiceCode;

    private String originalInvoiceNumber;

    /**
     * An int flag, 0 when the constructor is given 0; this class does not limit its values.
     */
    private int deducted;

    private String applyExplain;

    private String sellerName;

    private String sellerTaxpayerId;

    private String buyerName;

    private String buyerTaxpayerId;

    private String invoiceType;

    /**
     * BigDecimal here, whereas the apply request carries its totals as text; callers convert
     * between the two.
     */
    private BigDecimal totalAmount;

    private BigDecimal totalTax;

    /**
     * A single rate held as text; multiTaxRateFlag says whether the lines carry more than one
     * rate.
     */
    private String taxRate;

    private int multiTaxRateFlag;

    private String applyDate;

    private List<InvoiceDetailVo> redInfoBillDetail;

    /**
     * Takes its arguments by position and many of them are adjacent Strings. Swapping two of them,
     * such as sellerName and sellerTaxpayerId, still compiles and silently fills the wrong fields,
     * so callers must keep this order.
     */
    public ResponseRedInfoBillVo(String serialNo, String redInfoBillNo, String status, String statusDescribe, String originalInvoiceCode,
                                 String originalInvoiceNumber, int deducted, String applyExplain, String sellerName, String sellerTaxpayerId,
                                 String buyerName, String buyerTaxpayerId, String invoiceType, BigDecimal totalAmount, BigDecimal totalTax,
                                 String taxRate, int multiTaxRateFlag) {
        this.serialNo = serialNo;
        this.redInfoBillNo = redInfoBillNo;
        this.status = status;
        this.statusDescribe = statusDescribe;
        this.originalInvoiceCode = originalInvoiceCode;
        this.originalInvoiceNumber = originalInvoiceNumber;
        this.deducted = deducted;
        this.applyExplain = applyExplain;
        this.sellerName = sellerName;
        this.sellerTaxpayerId = sellerTaxpayerId;
        this.buyerName = buyerName;
        this.buyerTaxpayerId = buyerTaxpayerId;
        this.invoiceType = invoiceType;
        this.totalAmount = totalAmount;
        this.totalTax = totalTax;
        this.taxRate = taxRate;
        this.multiTaxRateFlag = multiTaxRateFlag;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDescribe() {
        return statusDescribe;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public int getDeducted() {
        return deducted;
    }

    public String getApplyExplain() {
        return applyExplain;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public int getMultiTaxRateFlag() {
        return multiTaxRateFlag;
    }

    /**
     * The only field the constructor sets that can also change later.
     */
    public void setMultiTaxRateFlag(int multiTaxRateFlag) {
        this.multiTaxRateFlag = multiTaxRateFlag;
    }

    public String getApplyDate() {
        // Null unless setApplyDate is called, since the constructor does not take it.
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    /**
     * Returns the stored list itself; null until setRedInfoBillDetail is called.
     */
    public List<InvoiceDetailVo> getRedInfoBillDetail() {
        return redInfoBillDetail;
    }

    public void setRedInfoBillDetail(List<InvoiceDetailVo> redInfoBillDetail) {
        this.redInfoBillDetail = redInfoBillDetail;
    }
}
