/*
 * Holds one line of a quick red request as plain fields with getters and setters, each named onto
 * a red-confirmation bill line field. ApiRedService.checkRedItems walks a list of these lines,
 * refuses the first bad one and sums the amounts.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;

import kd.imc.bdm.common.util.DynamicField;

/**
 * One line to red, amounts negative; DynamicField names the red-confirmation bill line field each value is kept in.
 */
public class AllEQuickRedRequestItemsDTO {

    /**
     * The sequence of the blue line being reddened, as text.
     */
    @DynamicField("originseq")
    private String originalSeq;

    @DynamicField("goodsname")
    private String goodsName;

    /**
     * Kept as goodscode, the same field that downloadBlueInvoice fills from the platform's
     * revenueCode.
     */
    @DynamicField("goodscode")
    private String revenueCode;

    @DynamicField("specification")
    private String specification;

    @DynamicField("unit")
    private String units;

    /**
     * Text, kept as num. When not blank, checkRedItems parses it as a number and refuses a
     * positive value.
     */
    @DynamicField("num")
    private String quantity;

    @DynamicField("unitprice")
    private String price;

    /**
     * Must be set and negative; checkRedItems refuses null, zero or positive amounts.
     */
    @DynamicField("amount")
    private BigDecimal amount;

    /**
     * Required: a blank rate is the first check in checkRedItems (AllE_RED_20024).
     */
    @DynamicField("taxrate")
    private String taxRate;

    /**
     * Kept as tax. Null or zero passes; only a positive tax is refused.
     */
    @DynamicField("tax")
    private BigDecimal taxAmount;

    public String getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(String originalSeq) {
        this.originalSeq = originalSeq;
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
}
