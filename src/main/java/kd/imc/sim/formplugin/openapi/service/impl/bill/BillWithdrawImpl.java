/*
 * Withdraws original bills sent in by an external system, identified by bill number within one
 * org, by physically deleting them. processer finds the org in one of two ways. With an org code,
 * it checks the seller tax id against that org or fills it in from the org; without one, it uses
 * the tax id to reach the enterprise's main org. It then checks the tax id format and list size in
 * check and classifies each number in filterOkBillNo. Deletion happens only if every number
 * passes; otherwise the first failure is returned and nothing is deleted.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.common.vo.openapi.BillWithdrawRequestVo;
import kd.imc.sim.common.vo.openapi.ExceptionBillNo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据撤回实现类
 */
public class BillWithdrawImpl implements OpenApiService {

    /**
     * Mark value for a bill that passed every check in filterOkBillNo; failed entries get 0.
     */
    private static final Integer OK_MARK = 1;

    @Override
    public ApiResult processer(RequestVo reqVo) {
        if (null == reqVo) {
            return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getCode());
        }

        BillWithdrawRequestVo rVo = JSON.parseObject(reqVo.getData(), BillWithdrawRequestVo.class);

        Object orgId;
        // When an org code is present it decides the org, and the tax id is checked against it;
        // otherwise the tax id alone decides the org.
        if (StringUtils.isNotBlank(rVo.getOrgCode())) {
            // 存在组织编码的情况
            // 金蝶云星空传入的是第三方组织编码,需要转换为组织编码
            if ("KINGDEECLOUD".equals(reqVo.getBusinessSystemCode())) {
                // Only for the single business system code tested here is the incoming code
                // treated as a third-party org number and mapped to the internal org number before
                // lookup.
                rVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(rVo.getOrgCode()));
            }
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(rVo.getOrgCode());
            SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            // 存在组织和税号的情况,进行校验
            if (StringUtils.isBlank(rVo.getSellerTaxpayerId())) {
                // 不存在税号,赋值
                rVo.setSellerTaxpayerId(saleInfoByOrg.getSaleTaxNo());
            } else {
                // 存在税号的情况过验证
                if (!saleInfoByOrg.getSaleTaxNo().equals(rVo.getSellerTaxpayerId())) {
                    return ApiResult.fail(ResManager.loadKDString("组织编号与传入的销方税号不匹配", "BillWithdrawImpl_0", "imc-sim-webapi", new Object[0]));
                }
            }
            orgId = orgDynamicObject.getPkValue();
        } else {
            //根据销方税号获取企业信息
            DynamicObject epInfoObj = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "",
                    new QFilter("number", "=", rVo.getSellerTaxpayerId()).toArray());
            if (null == epInfoObj) {
                return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getCode());
            }

            //根据企业信息和企业主组织获取组织信息
            QFilter qFilter = new QFilter("epinfo", "=", epInfoObj.getPkValue());
            // Picks the org flagged "1" as the enterprise's main org, so only bills of that org
            // are looked up and deleted.
            qFilter.and("enterprisemainorg", "=", "1");
            DynamicObject enterpriseOrg = BusinessDataServiceHelper.loadSingle("bdm_org", "", qFilter.toArray());
            if (null == enterpriseOrg) {
                return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getCode());
            }
            orgId = enterpriseOrg.getPkValue();
        }

        //前置校验,校验销方纳税人识别号、单据数量限制
        Map<String, String> rMap = check(rVo);
        if (!ApiErrCodeEnum.OK.getCode().equals(rMap.get("code"))) {
            return ApiResult.fail(rMap.get("msg"), rMap.get("code"));
        }
        //单据编号校验
        List<ExceptionBillNo> exceptionBillNoList = filterOkBillNo(rVo.getSerialNos(), orgId);
        //返回信息整理
        for (ExceptionBillNo exceptionBillNo : exceptionBillNoList) {
            // The first entry not marked OK ends the call before any delete. It reports that bill
            // number and reason; for example, a missing bill yields the non-existent-bill message
            // and code.
            if (exceptionBillNo.getMark().intValue() != OK_MARK) {
                return ApiResult.fail(String.format(ResManager.loadKDString("单据编号%1$s%2$s", "BillWithdrawImpl_2",
                        "imc-sim-webapi", new Object[0]), exceptionBillNo.getBillNo(), exceptionBillNo.getMessage()), exceptionBillNo.getErrorCode());
            }
        }

        List<ExceptionBillNo> allBIllNos = exceptionBillNoList;
        //滤出可以删除的单据
        exceptionBillNoList = exceptionBillNoList.stream().filter(f -> OK_MARK.equals(f.getMark())).collect(Collectors.toList());
        //进行物理删除
        for (ExceptionBillNo checkOverBill : exceptionBillNoList) {
            // Uses the same billno-and-org filter as filterOkBillNo, so only the bill that was
            // checked is deleted.
            QFilter delBillFilter = new QFilter("billno", "=", checkOverBill.getBillNo()).and("orgid", "=", orgId);
            DeleteServiceHelper.delete("sim_original_bill", delBillFilter.toArray());
            checkOverBill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_OK.getMsg());
            checkOverBill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_OK.getCode());
        }
        return ApiResult.success(JSON.toJSONString(allBIllNos));
    }

    /**
     * 校验传入参数,校验销方纳税人识别号、单据数量限制
     *
     * @param rVo 请求参数
     * @return Map<String, String>
     */
    private Map<String, String> check(BillWithdrawRequestVo rVo) {
        // Starts as OK and is overwritten by the first failing rule. The size-limit rule is last,
        // so it needs no early return.
        Map<String, String> rMap = new HashMap<>(2);
        rMap.put("code", ApiErrCodeEnum.OK.getCode());
        rMap.put("msg", ApiErrCodeEnum.OK.getMsg());
        String sellerTaxpayerId = StringUtils.isBlank(rVo.getSellerTaxpayerId()) ? "" : rVo.getSellerTaxpayerId();

        // 纳税识别号校验
        if (!RegexUtil.isNsrsbh(sellerTaxpayerId)) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getMsg());
            return rMap;
        }

        // 需撤回单据编号列表校验
        if (null == rVo.getSerialNos()
                || rVo.getSerialNos().isEmpty()) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getMsg());
            return rMap;
        }

        // 撤回单据编号数量上限
        if (rVo.getSerialNos().size() > 50) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getMsg());
        }
        return rMap;
    }

    /**
     * 筛选可以撤回的单据编号
     *
     * @param billNoList 单据编号列表
     * @param orgId 组织id
     * @return 单据编号校验结果列表
     */
    private List<ExceptionBillNo> filterOkBillNo(List<String> billNoList, Object orgId) {
        // Returns one entry per input number, in input order. Duplicate numbers are checked
        // separately and each gets its own entry.
        List<ExceptionBillNo> filterBillList = new ArrayList<>(billNoList.size());

        for (String billNo : billNoList) {
            // 取出单据加载实体
            QFilter billFilter = new QFilter("billno", "=", billNo)
                    .and("orgid", "=", orgId);
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                    String.join(",", "confirmstate", "billsource"), billFilter.toArray());
            ExceptionBillNo bill = new ExceptionBillNo();
            // 单据不存在
            if (null == billObj) {
                bill.setBillNo(billNo);
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            // 单据确认状态不可用
            if (!"0".equals(billObj.getString("confirmstate"))) {
                bill.setBillNo(billNo);
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_IRREVOCABLE.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_IRREVOCABLE.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            // 单据来源校验
            String billSource = billObj.getString("billsource");
            // Any source value other than "2" is rejected with the system-source error.
            if (!"2".equals(billSource)) {
                bill.setBillNo(billNo);
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            // 可撤回
            bill.setMark(1);
            bill.setBillNo(billNo);
            filterBillList.add(bill);
        }
        return filterBillList;
    }


}
