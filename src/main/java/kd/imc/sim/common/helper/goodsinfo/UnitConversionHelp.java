/*
 * Converts a bill detail's quantity and price into its goods' unit. It uses a rate looked up by
 * source and target unit and changes the detail in place.
 */
package kd.imc.sim.common.helper.goodsinfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;

/**
 * Turns a detail's quantity and price into the goods' unit (bdm_unit_conversion: how many of the goods' unit one unit makes).
 */
public class UnitConversionHelp {

    public void setUnitConversion(DynamicObject goods, BillDetailVo detail) {
        String unit = goods.getString("unit");
        // Nothing changes when the goods have no unit, the detail already uses that unit, or the
        // detail has no unit.
        if (unit.isEmpty() || unit.equals(detail.getUnits()) || detail.getUnits() == null) {
            return;
        }
        DynamicObject conversion = BusinessDataServiceHelper.loadSingle("bdm_unit_conversion", "rate",
                new QFilter("fromunit", "=", detail.getUnits()).and("tounit", "=", unit).toArray());
        // When no conversion exists from the detail's unit to the goods' unit, the detail is left
        // untouched.
        if (conversion == null) {
            return;
        }
        BigDecimal rate = conversion.getBigDecimal("rate");
        // Quantity is multiplied and price divided by the rate, so the amount stays the same. With
        // rate 12, quantity 2 and price 24 become 24 and 2.
        if (detail.getQuantity() != null && !detail.getQuantity().isEmpty()) {
            detail.setQuantity(new BigDecimal(detail.getQuantity()).multiply(rate).stripTrailingZeros().toPlainString());
        }
        if (detail.getPrice() != null && !detail.getPrice().isEmpty()) {
            // The price is rounded half-up to 8 places before trailing zeros are stripped.
            detail.setPrice(new BigDecimal(detail.getPrice()).divide(rate, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        }
        // The unit changes only after both numbers have been converted.
        detail.setUnits(unit);
    }
}
