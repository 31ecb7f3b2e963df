package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;

/**
 * Checks of the accounts that issue on the all-electronic tax platform.
 */
public class AllEleAuthHelper {

    /** Null when the account is the one logged in for the tax number, else the platform's reason. */
    public static String checkIssueAccount(String taxNo, String account) {
        JSONObject request = new JSONObject();
        request.put("request_path", "/account/check");
        request.put("account", account);
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        return Boolean.TRUE.equals(response.getSuccess()) ? null : response.getDescription();
    }

    /** Whether the invoice is an all-electronic paper one (85 special, 86 normal) of an enterprise that issues all-electronic invoices. */
    public static boolean elePaperSetValue(String taxNo, String invoiceType) {
        if (!"85".equals(invoiceType) && !"86".equals(invoiceType)) {
            return false;
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "allele", new QFilter("number", "=", taxNo).toArray());
        return enterprise != null && enterprise.getBoolean("allele");
    }

    /** Whether the bill's all-electronic paper flag is set. */
    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }
}
