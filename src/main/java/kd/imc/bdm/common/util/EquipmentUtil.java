package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tax-control devices (bdm_tax_equipment) organisations issue paper and electronic invoices on.
 */
public class EquipmentUtil {

    /** The organisation's authorised device that is in use, or null. */
    public static DynamicObject getDefaultDev(long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("authstatus", "=", "1").and("disen", "=", "1");
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno", filter.toArray());
    }

    /** The device with the number, of the enterprise with the tax number, or null. */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String deviceNo, String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno,disen,equipmenttype",
                new QFilter("equipmentno", "=", deviceNo).and("epinfo.number", "=", taxNo).toArray());
    }

    /** One of the organisation's authorised devices in use, of the type ("ALL" any), picked at random; null when none. */
    public static DynamicObject getRandomActiveEquipmentByOrgDynamicObject(DynamicObject org, String equipmentType, String invoiceType) {
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and("authstatus", "=", "1").and("disen", "=", "1");
        if (!"ALL".equalsIgnoreCase(equipmentType)) {
            filter.and("equipmenttype", "=", equipmentType);
        }
        DynamicObject[] devices = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,equipmenttype", filter.toArray());
        return devices.length == 0 ? null : devices[java.util.concurrent.ThreadLocalRandom.current().nextInt(devices.length)];
    }

    /** The devices bound to the organisation (devlist_tag) that are in use, by number; none for an all-electronic type or without an organisation. */
    public static java.util.Map<String, String> getBindDevList(DynamicObject org, String invoiceType) {
        java.util.Map<String, String> devices = new java.util.LinkedHashMap<>();
        if (org == null || InvoiceUtils.isAllEInvoice(invoiceType) || org.getString("devlist_tag").isEmpty()) {
            return devices;
        }
        for (String deviceNo : org.getString("devlist_tag").split(",")) {
            QFilter filter = new QFilter("equipmentno", "=", deviceNo.trim()).and("org", "=", org.getPkValue()).and("disen", "=", "1");
            if (BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno", filter.toArray()) != null) {
                devices.put(deviceNo.trim(), deviceNo.trim());
            }
        }
        return devices;
    }

    public static DynamicObject getDefaultEquipmentByOrgDynamicObject(DynamicObject org) {
        return getDefaultDev(DynamicObjectUtil.getDynamicObjectLongValue(org));
    }
}
