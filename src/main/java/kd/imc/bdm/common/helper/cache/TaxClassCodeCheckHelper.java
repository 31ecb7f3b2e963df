package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tax classification codes (bdm_taxrate_code).
 */
public class TaxClassCodeCheckHelper {

    /** The tax classification of the code, or null when the code is empty or unknown. */
    public static DynamicObject geTaxCode(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bdm_taxrate_code", new QFilter("number", "=", code).toArray());
    }
}
