package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * The tax-control devices of taxpayers.
 */
public class DeviceUtil {

    /** The taxpayer's device with the number, or null. */
    public static DynamicObject getDeviceByTaxpayerIdAndDeviceNo(String taxpayerId, String deviceNo) {
        return EquipmentUtil.getEquipmentDynamicObjectByDevNo(deviceNo, taxpayerId);
    }
}
