package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * Rules on invoice kinds, and the organisations (bdm_org) that sell.
 */
public class TaxUtils {

    /** Special type 02 is a purchase invoice, issued by the buyer for what it buys. */
    public static boolean isPurchaseInvoice(String specialType) {
        return "02".equals(specialType);
    }

    public static DynamicObject getOrgDynamicObject(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
    }

    public static DynamicObject getOrgDynamicObjectByOrgNumber(String orgNumber) {
        return BusinessDataServiceHelper.loadSingle("bdm_org", "id,epinfo", new QFilter("number", "=", orgNumber).toArray());
    }

    /** The organisation of the enterprise with the tax number. */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_org", "id,epinfo", new QFilter("epinfo.number", "=", taxNo).toArray());
    }

    /** The organisation and its enterprise's name and tax number; no organisation is an error. */
    public static SaleInfo getSaleInfoByOrgDynamicObject(DynamicObject org) {
        if (org == null) {
            throw new MsgException(ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getCode(), ResManager.loadKDString("未找到销方组织", "TaxUtils_0", "imc-bdm-common"));
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setOrgId(org.getLong("id"));
        saleInfo.setSaleName(org.getDynamicObject("epinfo").getString("name"));
        saleInfo.setSaleTaxNo(org.getDynamicObject("epinfo").getString("number"));
        saleInfo.setSaleAddrAndPhone(org.getDynamicObject("epinfo").getString("addrtel"));
        saleInfo.setSaleBankAndBankAcc(org.getDynamicObject("epinfo").getString("bankaccount"));
        for (DynamicObject orgDevice : BusinessDataServiceHelper.load("bdm_tax_equipment", "id", new QFilter("org", "=", org.getLong("id")).toArray())) {
            saleInfo.getDevNoList().add(orgDevice.getLong("id"));
        }
        DynamicObject device = EquipmentUtil.getDefaultDev(org.getLong("id"));
        if (device != null) {
            saleInfo.setDefaultDev(device.getString("equipmentno"));
            saleInfo.setDefaultTerminal(device.getString("terminalno"));
        }
        return saleInfo;
    }

    /** The seller of the organisation of the enterprise with the tax number. */
    public static SaleInfo getSaleInfoByTaxNo(String taxNo) {
        return getSaleInfoByOrgDynamicObject(getOrgDynamicObjectByTaxNo(taxNo));
    }
}
