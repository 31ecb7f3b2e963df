package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;

/**
 * Calls the all-electronic tax platform for a tax number.
 */
public class AllEleServiceHelper {

    /** The login state of the tax number, authentication asked for, from the interface of the given type. */
    public static AllEleResponseDTO<AllEleLoginResponseDTO> eleLogin(String taxNo, AllEleInterfaceTypeEnum type) {
        AllEleLoginRequestDTO request = new AllEleLoginRequestDTO();
        request.setRequest_path(type.getRequestPath());
        request.setLongLinkName("");
        request.setCheckAuth(true);
        return doPost(taxNo, request, AllEleLoginResponseDTO.class);
    }

    /**
     * Posts the request, with the tax number, to the request path the request names and reads the
     * reply's data as the given type.
     */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> dataType) {
        JSONObject body = (JSONObject) JSON.toJSON(request);
        body.put("taxNo", taxNo);
        JSONObject reply = JSON.parseObject(OutsideHttpHelper.post("alle", body.getString("request_path"), body.toJSONString()));
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setSuccess(reply.getBoolean("success"));
        response.setErrorCode(reply.getString("errorCode"));
        response.setDescription(reply.getString("description"));
        JSONObject data = reply.getJSONObject("data");
        response.setData(data == null ? null : data.toJavaObject(dataType));
        return response;
    }
}
