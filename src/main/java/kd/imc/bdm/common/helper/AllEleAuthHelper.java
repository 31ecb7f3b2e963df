package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONObject;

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
}
