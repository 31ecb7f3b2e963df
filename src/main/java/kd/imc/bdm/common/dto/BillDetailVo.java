/*
 * Carries one detail line of a bill between the open API and the bill's line entries. Besides the
 * values that have a field name, it holds ones with none: row number, original name, unit,
 * quantity and price, tax-inclusive price, remaining amount, material type, five extra fields and
 * a JSON extension. The no-argument constructor leaves every value empty for the setters to fill.
 * The other constructor builds a discount line and derives its tax-exclusive and tax-inclusive
 * amounts from one amount and its tax. Quantity, price and rate are kept as text, the amounts as
 * BigDecimal.
 */
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.imc.bdm.common.util.DynamicField;

/**
 * One detail line of a bill: goods (goodsCode the goods number, revenueCode the tax classification code), quantity, price, amounts and tax; DynamicField names the bill line field each value is kept in.
 */
public class BillDetailVo {

    /**
     * Has no DynamicField, unlike billSourceId below, which is stored in billsourceid.
     */
    private String detailId;

    @DynamicField("billsourceid")
    private String billSourceId;

    /**
     * Line property, stored in rowtype; the discount constructor sets 1, and a line from the
     * no-argument constructor starts at 0.
     */
    @DynamicField("rowtype")
    private int lineProperty;

    private int detailRowNo;

    @DynamicField("goodsname")
    private String goodsName;

    private String oriGoodsName;

    /**
     * The goods number goes to goodsnumber, while the tax classification code in revenueCode goes
     * to goodscode, so the names cross between this object and the entity.
     */
    @DynamicField("goodsnumber")
    private String goodsCode;

    @DynamicField("goodscode")
    private String revenueCode;

    private String revenueName;

    @DynamicField("specification")
    private String specification;

    @DynamicField("unit")
    private String units;

    private String oriUnit;

    /**
     * Quantity and price are strings, not numbers, so nothing on this object checks their format;
     * oriNum and oriUnitPrice beside them have no DynamicField.
     */
    @DynamicField("num")
    private String quantity;

    private String oriNum;

    @DynamicField("unitprice")
    private String price;

    private String oriUnitPrice;

    private String includeTaxPrice;

    @DynamicField("amount")
    private BigDecimal amount;

    /**
     * Rate as text, stored in taxrate; the discount constructor copies it unchanged and does not
     * use it to work out the tax.
     */
    @DynamicField("taxrate")
    private String taxRate;

    /**
     * The entity's tax field holds the tax, while its taxamount field holds the tax-inclusive
     * amount, not the tax.
     */
    @DynamicField("tax")
    private BigDecimal taxAmount;

    @DynamicField("taxamount")
    private BigDecimal includeTaxAmount;

    /**
     * Has no DynamicField; only the discount constructor sets it, to the amount as passed, which
     * is tax-inclusive when includeTaxFlag is 1 and tax-exclusive otherwise.
     */
    private BigDecimal remainAmount;

    @DynamicField("deduction")
    private BigDecimal deduction;

    @DynamicField("taxpremark")
    private int privilegeFlag;

    @DynamicField("zzstsgl")
    private String privilegeContent;

    private String materialType;

    private String extraField;

    private String extraField2;

    private String extraField3;

    private String extraField4;

    private String extraField5;

    private JSONObject extJson;

    /**
     * Leaves lineProperty and privilegeFlag at 0 and every object field null.
     */
    public BillDetailVo() {
    }

    /**
     * A discount line (line property 1) of the given amount and tax; the amount includes the tax
     * when includeTaxFlag is 1.
     */
    public BillDetailVo(String goodsName, BigDecimal amount, String taxRate, BigDecimal taxAmount, String revenueCode, String revenueName,
                        int privilegeFlag, String privilegeContent, int includeTaxFlag) {
        this.lineProperty = 1;
        this.goodsName = goodsName;
        // With includeTaxFlag 1, amount 113 and taxAmount 13: amount becomes 100, includeTaxAmount
        // 113 and remainAmount 113; with any other flag and the same inputs, amount stays 113,
        // includeTaxAmount becomes 126 and remainAmount 113.
        this.amount = includeTaxFlag == 1 ? amount.subtract(taxAmount) : amount;
        // amount and taxAmount must both be non-null, because subtract or add is called on amount
        // with taxAmount whichever way the flag goes.
        this.includeTaxAmount = includeTaxFlag == 1 ? amount : amount.add(taxAmount);
        // Takes the parameter, not the derived this.amount, so the remaining amount follows the
        // caller's basis rather than the tax-exclusive figure.
        this.remainAmount = amount;
        this.taxRate = taxRate;
        this.taxAmount = taxAmount;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public int getDetailRowNo() {
        return detailRowNo;
    }

    public void setDetailRowNo(int detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getOriGoodsName() {
        return oriGoodsName;
    }

    public void setOriGoodsName(String oriGoodsName) {
        this.oriGoodsName = oriGoodsName;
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

    public String getOriUnit() {
        return oriUnit;
    }

    public void setOriUnit(String oriUnit) {
        this.oriUnit = oriUnit;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOriUnitPrice() {
        return oriUnitPrice;
    }

    public void setOriUnitPrice(String oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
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

    /**
     * The tax alone; getIncludeTaxAmount gives amount plus tax.
     */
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

    public BigDecimal getRemainAmount() {
        return remainAmount;
    }

    public void setRemainAmount(BigDecimal remainAmount) {
        this.remainAmount = remainAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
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

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public String getExtraField() {
        return extraField;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getExtraField2() {
        return extraField2;
    }

    public void setExtraField2(String extraField2) {
        this.extraField2 = extraField2;
    }

    public String getExtraField3() {
        return extraField3;
    }

    public void setExtraField3(String extraField3) {
        this.extraField3 = extraField3;
    }

    public String getExtraField4() {
        return extraField4;
    }

    public void setExtraField4(String extraField4) {
        this.extraField4 = extraField4;
    }

    public String getExtraField5() {
        return extraField5;
    }

    public void setExtraField5(String extraField5) {
        this.extraField5 = extraField5;
    }

    /**
     * Returns the held JSONObject itself, so changes made through it show on this line.
     */
    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    /**
     * Has no DynamicField, and the discount constructor leaves it null.
     */
    public String getIncludeTaxPrice() {
        return includeTaxPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.includeTaxPrice = includeTaxPrice;
    }
}
