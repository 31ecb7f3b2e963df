/*
 * Returns a taxpayer's total and available credit quota. It validates taxpayerId, checks the
 * enterprise's issue permission, and runs a login check with the tax bureau. Only then does it
 * query the quota and return the two volumes as JSON. Because of this order, a quota query is only
 * made for a taxpayer that passed both the permission check and the login check.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 数电查询授信额度服务实现
 *
 */
public class AllEQueryCreditQuotaServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEQueryCreditQuotaServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQueryCreditQuotaServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        // The key here is taxpayerId, while the invoice query service reads the seller number from
        // sellerTaxpayerId.
        String taxNo = jsonObject.getString("taxpayerId");

        if (StringUtils.isEmpty(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("开票企业税号为空", "AllEQueryCreditQuotaServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }

        try {
            // The enterprise base record is found by its number field equal to the tax number and
            // handed to the permission check.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", taxNo).toArray());
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.TAXNO_UN_AUTH, taxNo));
            }
            //登录检测
            ApiResult result = ApiAllEHelper.alleLoginCheck(taxNo, false);
            // A null result lets the flow continue; any non-null result is returned to the caller
            // as is, ending the request before the quota is queried.
            if (result != null) {
                return result;
            }
            //查询授信额度
            AllEleResponseDTO<AllEleCreditQuotaResponseDTO> responseDTO = CreditQuotaHelper.queryCreditQuota(taxNo);
            // Only the total and available volumes are copied from the quota response into the
            // reply.
            JSONObject json = new JSONObject();
            json.put("totalVolume", responseDTO.getData().getTotalVolume());
            json.put("availableVolume", responseDTO.getData().getAvailableVolume());
            return ResponseVo.success(json.toJSONString());

        } catch (MsgException e) {
            // The MsgException message fills the %s of the localized "获取授信额度失败" text.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("获取授信额度失败：%s", "AllEQueryCreditQuotaServiceImpl_4", "imc-sim-webapi", new Object[0]), e.getErrorMsg()));
        } catch (Exception e) {
            // Other exceptions are logged with their stack trace, and the caller gets only the
            // generic failure text.
            log.error("数电api查询授信额度失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("获取授信额度失败", "AllEQueryCreditQuotaServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }
    }
}
