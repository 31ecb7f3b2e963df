package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/**
 * Builds the ApiResult of an open-API service: success carries the reply data (and a message
 * where one is given), fail carries the error code and its message.
 */
public class ResponseVo {

    public static ApiResult success(String data) {
        return success(ApiErrCodeEnum.OK.getMsg(), data);
    }

    public static ApiResult success(String message, Object data) {
        ApiResult result = ApiResult.success(data);
        result.setErrorCode(ApiErrCodeEnum.OK.getCode());
        result.setMessage(message);
        return result;
    }

    public static ApiResult fail(String errorCode, String message) {
        return ApiResult.fail(message, errorCode);
    }
}
