/*
 * Looks up the invoices issued for one or more bill serial numbers and returns them as JSON to an
 * open-API caller. The request body is parsed into a FindOrderOpenVo and checked by
 * checkFindOrderOpen, which also upper-cases the seller taxpayer id in place so the lookup sees
 * the normalised value. The serial-number count is checked against BaseCheckService's limit before
 * InvoiceQueryUtil runs the query. Each bill number in the result becomes its own small map in the
 * response.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.FindOrderOpenVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 根据流水号查询单据对应的发票信息
 */
public class BillInvoiceQueryImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A missing request or a blank data string is rejected before any JSON parsing is
        // attempted.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi", new Object[0]));
        }
        //转VO对象
        FindOrderOpenVo vo = JSON.parseObject(requestVo.getData(), FindOrderOpenVo.class);
        // Guards against the parser yielding no object even though the data string was not blank.
        if (vo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi", new Object[0]));
        }
        //传入参数校验
        VerifyResult res = checkFindOrderOpen(vo);
        if (!res.isSucceed()) {
            return ResponseVo.fail(res.getCode(), res.getDesc());
        }
        //判断数据量是否超过阈值
        int nosLen = vo.getSerialNo().split(",").length;
        // The count is the number of comma-separated pieces, so "A1,B2" counts 2 and a trailing
        // comma as in "A1,B2," adds nothing because split drops trailing empty strings. The
        // failure message appends that count.
        if (BaseCheckService.checkLength(nosLen)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format("%s%s", ResManager.loadKDString("数据传入超过最大处理数（50），当前传入数：", "BillInvoiceQueryImpl_3", "imc-sim-webapi", new Object[0]), nosLen));
        }
        //查询单据对应的发票信息
        Map<String, List<OrderDetailVo>> result = InvoiceQueryUtil.queryInvoiceDataByBillNosForApi(vo);
        // An empty map means none of the serial numbers matched, and the whole request fails with
        // the raw serial-number string echoed back.
        if (CollectionUtils.isEmpty(result)) {
            return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NOORG.getCode(), String.format(ResManager.loadKDString("单据编号%s查询结果为空", "BillInvoiceQueryImpl_2", "imc-sim-webapi", new Object[0]), vo.getSerialNo()));
        }
        // Each entry becomes {"billNo": key, "invoiceList": invoices}, giving a JSON array with
        // one element per bill that has results.
        List<Object> invoice = new ArrayList<>(result.size());
        for (Map.Entry<String, List<OrderDetailVo>> entry : result.entrySet()) {
            //为了实现结果是一个map，通过声明一个map存放结果
            Map<String, Object> map = new HashMap<>(2);
            map.put("billNo", entry.getKey());
            map.put("invoiceList", entry.getValue());
            invoice.add(map);
        }
        return ResponseVo.success(JSON.toJSONString(invoice));
    }

    /**
     * Returns the first failure in a fixed order: a blank seller tax id, then a tax id rejected by
     * RegexUtil.isNsrsbh, then an empty serial number.
     */
    private VerifyResult checkFindOrderOpen(FindOrderOpenVo vo) {

        if (StringUtils.isBlank(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getMsg());
        }
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_ORDER_TAXNO.getCode(), ApiErrCodeEnum.FIND_ORDER_TAXNO.getMsg());
        }
        // Upper-casing happens only after the format check passes, and it mutates the VO so the
        // later query uses the upper-case form.
        vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());
        // isEmpty rather than isBlank is used here, so a whitespace-only serial number passes and
        // is then split and counted.
        if (StringUtils.isEmpty(vo.getSerialNo())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
        }
        return VerifyResult.succeed();
    }
}
