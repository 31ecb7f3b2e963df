package kd.imc.sim.formplugin.openapi.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.common.vo.openapi.RequestVo;

/**
 * One open-API interface: the host hands it the caller's request and returns its result.
 */
public interface OpenApiService {

    ApiResult processer(RequestVo requestVo);
}
