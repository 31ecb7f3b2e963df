package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * States of the tax-control devices (bdm_tax_equipment).
 */
public class EquipmentHelper {

    /** Whether the enterprise's device with the number is switched off (disen 0); an invoice without a device is not. */
    public static boolean isDisableJQBH(String taxNo, String jqbh) {
        if (jqbh == null || jqbh.isEmpty()) {
            return false;
        }
        DynamicObject device = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
        return device != null && "0".equals(device.getString("disen"));
    }

    /** Whether the enterprise has the device and it is in use (disen 1). */
    public static boolean isEnable(String taxNo, String jqbh) {
        DynamicObject device = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
        return device != null && "1".equals(device.getString("disen"));
    }
}
