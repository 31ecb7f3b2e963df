/*
 * Asks the all-electronic platform for a tax number's credit quota with a request that holds only
 * its request path. A successful reply is handed back unchanged.
 */
package kd.imc.sim.common.helper.allele;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * The credit quota of a tax number on the all-electronic tax platform.
 */
public class CreditQuotaHelper {

    /** The platform's reply; a failed reply throws its description. */
    public static AllEleResponseDTO<AllEleCreditQuotaResponseDTO> queryCreditQuota(String taxNo) {
        Map<String, String> request = new HashMap<>();
        request.put("request_path", "/credit/quota");
        AllEleResponseDTO<AllEleCreditQuotaResponseDTO> response = AllEleServiceHelper.doPost(taxNo, request, AllEleCreditQuotaResponseDTO.class);
        // A success flag that is false or null counts as failure. The thrown exception keeps the
        // platform's error code, and uses a fixed message when the description is blank.
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            throw new MsgException(response.getErrorCode(), StringUtils.isBlank(response.getDescription())
                    ? ResManager.loadKDString("查询授信额度失败", "CreditQuotaHelper_0", "imc-sim-common") : response.getDescription());
        }
        return response;
    }
}
