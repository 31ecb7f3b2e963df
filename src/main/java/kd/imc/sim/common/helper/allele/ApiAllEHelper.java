package kd.imc.sim.common.helper.allele;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * The all-electronic checks the open-API services share: issuing permission and login state.
 */
public class ApiAllEHelper {

    /** Whether the enterprise exists and may issue all-electronic invoices. */
    public static boolean checkIssueInvoicePermission(DynamicObject epInfo) {
        return epInfo != null && epInfo.getBoolean("allele");
    }

    /**
     * Checks the login of the tax number: null when it is logged in and needs no authentication,
     * else the failed result to hand back to the caller.
     */
    public static ApiResult alleLoginCheck(String taxNo, boolean checkAuth) {
        AllEleLoginRequestDTO request = new AllEleLoginRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        request.setLongLinkName("");
        request.setCheckAuth(checkAuth);
        AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo = AllEleServiceHelper.doPost(taxNo, request, AllEleLoginResponseDTO.class);
        if (!Boolean.TRUE.equals(loginInfo.getSuccess())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), StringUtils.isBlank(loginInfo.getDescription())
                    ? ResManager.loadKDString("电子税局登录检测失败", "ApiAllEHelper_0", "imc-sim-common") : loginInfo.getDescription());
        }
        if (loginInfo.getData().getEtaxAccountType() == -1) {
            return needLogin(taxNo, loginInfo, true);
        }
        if (Boolean.TRUE.equals(loginInfo.getData().getNeedAuth())) {
            return needAuth(taxNo, loginInfo, true);
        }
        return null;
    }

    /** The login state of the tax number, authentication asked for. */
    public static AllEleResponseDTO<AllEleLoginResponseDTO> alleLogin(String taxNo) {
        return AllEleServiceHelper.eleLogin(taxNo, AllEleInterfaceTypeEnum.LOGIN_CHECK);
    }

    /** The result telling that the tax number must log in first; withUrl adds the login page to its data. */
    public static ApiResult needLogin(String taxNo, AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo, boolean withUrl) {
        return result(String.format(ResManager.loadKDString("税号%s未登录电子税局，请先登录", "ApiAllEHelper_1", "imc-sim-common"), taxNo), loginInfo, withUrl);
    }

    /** The result telling that the tax number must pass identity authentication first. */
    public static ApiResult needAuth(String taxNo, AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo, boolean withUrl) {
        return result(String.format(ResManager.loadKDString("税号%s需要进行身份认证，请先认证", "ApiAllEHelper_2", "imc-sim-common"), taxNo), loginInfo, withUrl);
    }

    private static ApiResult result(String message, AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo, boolean withUrl) {
        ApiResult result = ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), message);
        if (withUrl) {
            JSONObject data = new JSONObject();
            data.put("loginWebUrl", loginInfo.getData().getLoginWebUrl());
            result.setData(data.toJSONString());
        }
        return result;
    }
}
