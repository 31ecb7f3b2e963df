/*
 * Carries one blue-invoice line's share of a partial red-flush: the line's position and the line
 * object, the amount reversed against it, any leftover red amount and the line's unit price. It is
 * a mutable holder with no checks, and its fields stay null or zero until set.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 正向部分红冲实体
 */
public class PartRedBlueItem {

    /**
     * 红冲明细定位
     */
    private int index;

    /**
     * 产品行
     */
    private DynamicObject blueItem;

    /**
     * 红冲金额
     */
    private BigDecimal redAmount;

    /**
     * 如果可红金额都走完了，标识红冲金额还是没走完；
     * 红冲金额大于可红金额
     */
    private BigDecimal itemRemainAmount;

    /**
     * 明细单价
     */
    private BigDecimal blueItemUnitPrice;

    /**
     * The index defaults to 0, which is also the first position, so an unset index looks like the
     * first line.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public DynamicObject getBlueItem() {
        return blueItem;
    }

    public void setBlueItem(DynamicObject blueItem) {
        this.blueItem = blueItem;
    }

    public BigDecimal getRedAmount() {
        return redAmount;
    }

    public void setRedAmount(BigDecimal redAmount) {
        this.redAmount = redAmount;
    }

    /**
     * The remainder is null until set. Per the field comment, it marks red amount still left once
     * this line's reversible amount is used up.
     */
    public BigDecimal getItemRemainAmount() {
        return itemRemainAmount;
    }

    public void setItemRemainAmount(BigDecimal itemRemainAmount) {
        this.itemRemainAmount = itemRemainAmount;
    }

    public BigDecimal getBlueItemUnitPrice() {
        return blueItemUnitPrice;
    }

    public void setBlueItemUnitPrice(BigDecimal blueItemUnitPrice) {
        this.blueItemUnitPrice = blueItemUnitPrice;
    }
}
