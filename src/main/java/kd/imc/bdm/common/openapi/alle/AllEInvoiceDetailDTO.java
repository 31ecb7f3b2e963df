/*
 * Carries one invoice line between the open API and an invoice record's items entries.
 * DynamicObjectUtil.dynamicObject2Bean creates one per entry through the no-argument constructor
 * when it fills AllEInvoiceRequestDTO.invoiceDetail, so that constructor must stay.
 * bean2DynamicObject writes each line into a new entry. Only annotated fields take part, and on
 * reading, null or empty-string values leave a field at its default.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;

import kd.imc.bdm.common.util.DynamicField;

/**
 * One line of an all-electronic invoice; DynamicField names the invoice line field each value is kept in.
 */
public class AllEInvoiceDetailDTO {

    /**
     * A primitive, so bean2DynamicObject always writes it, since a boxed int is never null: an
     * unset seq goes to the record as 0.
     */
    @DynamicField("seq")
    private int seq;

    @DynamicField("goodsname")
    private String goodsName;

    /**
     * Has no DynamicField, so neither copy touches it; the record's goodscode lands in revenueCode
     * instead.
     */
    private String goodsCode;

    @DynamicField("goodscode")
    private String revenueCode;

    @DynamicField("specification")
    private String specification;

    @DynamicField("unit")
    private String unit;

    /**
     * Text on the bean. When the record's num is not a String, dynamicObject2Bean converts it with
     * ConvertUtils; writing sets the text unchanged. The same holds for price and taxRate.
     */
    @DynamicField("num")
    private String quantity;

    @DynamicField("unitprice")
    private String price;

    @DynamicField("taxunitprice")
    private BigDecimal taxUnitPrice;

    @DynamicField("amount")
    private BigDecimal amount;

    @DynamicField("taxrate")
    private String taxRate;

    @DynamicField("tax")
    private BigDecimal taxAmount;

    /**
     * Tax-inclusive line total, kept in taxamount, while taxAmount, the tax itself, goes to tax;
     * the names cross between bean and record.
     */
    @DynamicField("taxamount")
    private BigDecimal includeTaxAmount;

    /**
     * Primitive like seq, written as 0 when unset; a record text such as "2" is converted by
     * ConvertUtils to 2 before being set.
     */
    @DynamicField("rowtype")
    private int lineProperty;

    @DynamicField("zzstsgl")
    private String vatSpecialManagement;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public BigDecimal getTaxUnitPrice() {
        return taxUnitPrice;
    }

    public void setTaxUnitPrice(BigDecimal taxUnitPrice) {
        this.taxUnitPrice = taxUnitPrice;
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

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getVatSpecialManagement() {
        return vatSpecialManagement;
    }

    public void setVatSpecialManagement(String vatSpecialManagement) {
        this.vatSpecialManagement = vatSpecialManagement;
    }
}
