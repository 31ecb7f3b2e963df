/*
 * Parses the request data into an EasCallBackConfigVo and passes it to the initConfig method of
 * EasCallBackConfigInitService in the imc/invsm app through DispatchServiceHelper. Each failure
 * becomes a ResponseVo.fail with the generic error code. A parse error gets a fixed localized
 * message, while a dispatch error returns the exception's own message. Success returns a localized
 * confirmation string.
 */
package kd.imc.sim.formplugin.openapi.service.impl.eas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.EasCallBackConfigVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description: EAS平台的回调配置鉴权初始化接口鉴权
 */
public class EasCallBackConfigInitImpl implements OpenApiService{
    private static final Log LOG = LogFactory.getLog(EasCallBackConfigInitImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {

        EasCallBackConfigVo config;
        try {
            // Only a parse exception is caught here, so a missing or empty body reaches the
            // dispatch step without being rejected here.
            config = JSON.parseObject(requestVo.getData(), EasCallBackConfigVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入回调鉴权初始化参数不合法", "EasCallBackConfigInitImpl_1", "imc-sim-webapi", new Object[0]));
        }
        try {
            DispatchServiceHelper.invokeBizService("imc", "invsm", "EasCallBackConfigInitService", "initConfig", new Object[]{config});
        }catch (Exception e){
            LOG.error("EasCallBackConfigInitImpl初始化eas搁置/恢复回调配置失败",e);
            // The caller receives the raw exception message from the remote service, not a
            // localized text.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),e.getMessage());
        }
        return ResponseVo.success(ResManager.loadKDString("eas搁置/恢复回调配置初始化成功", "EasCallBackConfigInitImpl_3", "imc-sim-webapi", new Object[0]));
    }


}
