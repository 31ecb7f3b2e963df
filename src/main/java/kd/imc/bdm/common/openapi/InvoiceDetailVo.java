package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;

import kd.imc.bdm.common.util.DynamicField;

/**
 * One line of an invoice as the open API gives and takes it; DynamicField names the invoice line field each value is kept in.
 */
public class InvoiceDetailVo {

    private int detailRowNo;

    @DynamicField("rowtype")
    private int lineProperty;

    @DynamicField("goodsname")
    private String goodsName;

    @DynamicField("goodscode")
    private String revenueCode;

    @DynamicField("specification")
    private String specification;

    @DynamicField("unit")
    private String units;

    private String quantity;

    private String price;

    private String includeTaxPrice;

    @DynamicField("amount")
    private BigDecimal amount;

    @DynamicField("taxrate")
    private String taxRate;

    @DynamicField("tax")
    private BigDecimal taxAmount;

    @DynamicField("taxamount")
    private BigDecimal includeTaxAmount;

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
}
