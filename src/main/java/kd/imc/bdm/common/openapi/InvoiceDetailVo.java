/*
 * Holds one invoice line for the open API. Fields marked with DynamicField have a place in the
 * stored invoice line; the rest, such as detailId, seq, goodsCode, quantity, price and
 * discountAmount, travel only in the API data. Quantities, prices and rates are kept as text,
 * while amount, tax and the amount with tax are BigDecimal. The twelve-argument constructor fills
 * the fields a plain line needs and leaves the others at null or 0.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;

import kd.imc.bdm.common.util.DynamicField;

/**
 * One line of an invoice as the open API gives and takes it (lineProperty 0 normal, 1 discount, 2 discounted); DynamicField names the invoice line field each value is kept in.
 */
public class InvoiceDetailVo {

    /**
     * Not mapped, so it has no field on the stored line.
     */
    private String detailId;

    private int seq;

    private int detailRowNo;

    /**
     * An int, so a line that never sets it counts as 0, a normal line.
     */
    @DynamicField("rowtype")
    private int lineProperty;

    /**
     * Unmapped: the stored goodscode field receives revenueCode, not this value.
     */
    private String goodsCode;

    @DynamicField("goodsname")
    private String goodsName;

    /**
     * Written to the line's goodscode field.
     */
    @DynamicField("goodscode")
    private String revenueCode;

    private String revenueName;

    @DynamicField("specification")
    private String specification;

    @DynamicField("unit")
    private String units;

    /**
     * Text, not a number; nothing here parses or checks it.
     */
    private String quantity;

    private String remainQuantity;

    private String price;

    private String includeTaxPrice;

    @DynamicField("amount")
    private BigDecimal amount;

    /**
     * Text as well, unlike the BigDecimal amounts.
     */
    @DynamicField("taxrate")
    private String taxRate;

    /**
     * Maps to the line field tax, while the amount with tax below goes to taxamount, so the two
     * names are easy to swap.
     */
    @DynamicField("tax")
    private BigDecimal taxAmount;

    /**
     * Not computed from amount and taxAmount here; whatever the caller sets is kept.
     */
    @DynamicField("taxamount")
    private BigDecimal includeTaxAmount;

    private BigDecimal discountAmount;

    private String discountRate;

    /**
     * An int, so it reads 0 when not given.
     */
    private int privilegeFlag;

    private String privilegeContent;

    /** Zero-rate flag of a line taxed at 0. */
    private String zeroTaxRateFlag;

    public InvoiceDetailVo() {
    }

    /**
     * The argument order differs from the field order: revenueCode comes after taxAmount, and
     * specification, units, quantity and price are all Strings, so swapped arguments still
     * compile.
     */
    public InvoiceDetailVo(String goodsName, String specification, String units, String quantity, String price, BigDecimal amount, String taxRate,
                           BigDecimal taxAmount, String revenueCode, int privilegeFlag, String privilegeContent, String zeroTaxRateFlag) {
        this.goodsName = goodsName;
        this.specification = specification;
        this.units = units;
        this.quantity = quantity;
        this.price = price;
        this.amount = amount;
        this.taxRate = taxRate;
        this.taxAmount = taxAmount;
        this.revenueCode = revenueCode;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getDetailRowNo() {
        return detailRowNo;
    }

    public void setDetailRowNo(int detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getRemainQuantity() {
        return remainQuantity;
    }

    public void setRemainQuantity(String remainQuantity) {
        this.remainQuantity = remainQuantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getIncludeTaxPrice() {
        return includeTaxPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.includeTaxPrice = includeTaxPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public int getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(int privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    /**
     * There is no setter, so the value can only come from the twelve-argument constructor; a line
     * built with the no-argument constructor returns null here.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }
}
