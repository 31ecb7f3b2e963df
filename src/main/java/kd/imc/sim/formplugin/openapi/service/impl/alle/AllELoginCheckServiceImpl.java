/*
 * Checks a taxpayer's login state with the electronic tax bureau. It reads taxpayerId and an
 * optional checkAuth flag from the request JSON, posts a login-check request through
 * AllEleServiceHelper.doPost, and copies six fields of the response data into a flat JSON reply.
 * An unsuccessful result becomes a failure carrying the service's description, or a default text
 * when that description is blank.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 数电登录检测
 *
 */
public class AllELoginCheckServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllELoginCheckServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Only a null request is rejected here. Blank data goes on to the parse inside the try, so
        // any exception it leads to ends in the generic failure branch.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllELoginCheckServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        try {
            JSONObject jsonObject = JSON.parseObject(requestVo.getData());
            // The whole incoming request JSON is logged at info level before validation.
            log.info("数电电子税局登录检测传输的参数为：{}", jsonObject.toJSONString());
            String taxpayerId = jsonObject.getString("taxpayerId");
            if (StringUtils.isEmpty(taxpayerId)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("开票企业税号为空", "AllELoginCheckServiceImpl_1", "imc-sim-webapi", new Object[0]));
            }
            // A missing checkAuth defaults to false, so the DTO always receives a non-null flag.
            Boolean checkAuth = jsonObject.getBoolean("checkAuth");
            if (checkAuth == null) {
                checkAuth = Boolean.FALSE;
            }
            AllEleLoginRequestDTO eleIssue = new AllEleLoginRequestDTO();
            // The request path comes from the LOGIN_CHECK interface type, and the long link name
            // is sent as an empty string.
            eleIssue.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
            eleIssue.setLongLinkName("");
            eleIssue.setCheckAuth(checkAuth);
            AllEleResponseDTO<AllEleLoginResponseDTO> result = AllEleServiceHelper.doPost(taxpayerId, eleIssue, AllEleLoginResponseDTO.class);
            log.info("数电电子税局登录检测返回为：{}", JSON.toJSONString(result));
            // A failed result returns here, so the data fields below are only read from a
            // successful response.
            if (!result.getSuccess()) {
                String description = result.getDescription();
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), StringUtils.isBlank(description) ? ResManager.loadKDString("数电电子税局登录检测失败", "AllELoginCheckServiceImpl_2", "imc-sim-webapi", new Object[0]) : description);
            }
            // Only these six fields are copied, and the keys named here make up the reply the
            // caller sees.
            JSONObject json = new JSONObject();
            json.put("loginType", result.getData().getLoginType());
            json.put("needAuth", result.getData().getNeedAuth());
            json.put("loginWebUrl", result.getData().getLoginWebUrl());
            json.put("etaxAccountType", result.getData().getEtaxAccountType());
            json.put("companyName", result.getData().getCompanyName());
            json.put("taxNo", result.getData().getTaxNo());

            return ResponseVo.success(json.toJSONString());
        } catch (MsgException e) {
            // The MsgException message is placed into the %s of the localized failure text.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("数电电子税局登录检测失败：%s", "AllELoginCheckServiceImpl_3", "imc-sim-webapi", new Object[0]), e.getErrorMsg()));
        } catch (Exception e) {
            log.error("数电电子税局登录检测失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数电电子税局登录检测失败", "AllELoginCheckServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }


    }
}
