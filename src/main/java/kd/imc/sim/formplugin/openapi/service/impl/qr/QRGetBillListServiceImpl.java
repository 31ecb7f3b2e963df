/*
 * Fetches bills from the external system named by sysSource. Bills not yet stored in
 * sim_original_bill are saved through BillPushServiceImpl. The stored bills are then reloaded, and
 * those still in confirm state "0" are returned as a JSON array of BillVo. Data goes from the
 * request JSON to ExternalSystemDataHandler request parameters, then a BillVo list, a query of
 * stored bill numbers, a push of the new ones, a second query, a full load and a filtered output.
 * When every reloaded bill is in another state, a success message without data is returned. Error
 * entries, push failures and exceptions end in failure responses.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;

public class QRGetBillListServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(QRGetBillServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject param = JSONObject.parseObject(requestVo.getData());
        // Data that parses to no object is rejected with the same message as blank input.
        if (param == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        LOGGER.info("从账单中心获取订单信息入参：" + requestVo.getData());
        try {
            //系统编码
            String systemCode = param.getString("sysSource");
            JSONObject requestParam = ExternalSystemDataHandler.createRequestParam(param);
            List<BillVo> list = ExternalSystemDataHandler.getExternalSystemData(requestParam);
            if (list != null && !list.isEmpty()) {
                // The first BillErrorVo with a non-empty message aborts the call before anything
                // is stored. Error entries with an empty message stay in the list and continue
                // with the other bills.
                for (BillVo billVo : list) {
                    if (billVo instanceof BillErrorVo) {
                        BillErrorVo billErrorVo = (BillErrorVo) billVo;
                        if (billErrorVo != null && !StringUtils.isEmpty(billErrorVo.getErrorMsg())) {
                            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), billErrorVo.getErrorMsg());
                        }
                    }

                }
                List<String> queryNos = new ArrayList<>(8);
                for (BillVo vo : list) {
                    // Each fetched bill gets source "2" and the caller's userId as wxId before the
                    // push, so newly stored rows carry both values.
                    vo.setBillSource("2");
                    vo.setWxId(param.getString("userId"));
                    queryNos.add(vo.getBillNo());
                }
                LOGGER.info("得到的系统数据来源编码：" + systemCode);
                // Both filters are kept and reused by the second query after the push. A bill
                // counts as stored only when both its number and its system source match.
                QFilter idFilter = new QFilter("billno", "in", queryNos);
                QFilter sourceFilter = new QFilter("systemsource", "=", systemCode);
                // 根据订单号和系统数据来源编码获取原始订单信息
                DynamicObjectCollection collect = QueryServiceHelper.query("sim_original_bill", "id,confirmstate,billno", new QFilter[]{idFilter, sourceFilter});
                //订单号和订单状态的map
                Map<String, String> statusMap = new HashMap<>(collect.size());
                // If a bill number appears in several rows, the last row's state wins. A row whose
                // confirmstate is null maps to null and is treated below as not stored.
                for (DynamicObject billObj : collect) {
                    statusMap.put(billObj.getString("billno"), billObj.getString("confirmstate"));
                }
                List<BillVo> newList = new ArrayList<>(8);
                List<String> newNoList = new ArrayList<>(8);
                for (String billNo : queryNos) {
                    String status = statusMap.get(billNo);
                    if (status == null) {
                        newNoList.add(billNo);
                    }
                }
                // Only bills with no stored state are pushed. For example, if A, B and C are
                // fetched and only A is stored, B and C are pushed and A is left untouched.
                for (BillVo vo : list) {
                    if (statusMap.get(vo.getBillNo()) == null) {
                        newList.add(vo);
                    }
                }
                // 原始订单数据入库
                if (!newList.isEmpty()) {
                    // The push goes through the same service as a normal bill push: a RequestVo
                    // with the system code and the new bills as a JSON array. Any error code other
                    // than "0" is returned as-is, before the reload.
                    BillPushServiceImpl impl = new BillPushServiceImpl();
                    RequestVo request = new RequestVo();
                    request.setBusinessSystemCode(systemCode);
                    request.setData(JSONArray.toJSONString(newList));
                    ApiResult result = impl.processer(request);
                    if (!"0".equals(result.getErrorCode())) {
                        return result;
                    }
                }
                // 根据订单号和系统数据来源编码再次获取原始订单信息
                List<Long> billIdList = new ArrayList<>(collect.size());
                // The first result predates the push, so the query is run again to pick up the ids
                // of newly stored bills together with the existing ones.
                collect = QueryServiceHelper.query("sim_original_bill", "id,confirmstate,billno", new QFilter[]{idFilter, sourceFilter});
                for (DynamicObject billObj : collect) {
                    billIdList.add(billObj.getLong("id"));
                }
                LOGGER.info("返回的订单号列表大小:{}",billIdList.size());
                if (!billIdList.isEmpty()){
                    // A full load is needed because dynamicObject2Bean and the getters below read
                    // fields beyond the three that were queried.
                    DynamicObject[] allList = BusinessDataServiceHelper.load(billIdList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
                    JSONArray array = new JSONArray();
                    List<String> finishOpenInvoiceList = new ArrayList<>(8);
                    for (DynamicObject  originalBill : allList) {
                        // Bills in any confirm state other than "0" are only counted as finished
                        // and are left out of the array. Each loaded bill goes into exactly one of
                        // the two groups.
                        if (!"0".equals(originalBill.getString("confirmstate"))) {
                            finishOpenInvoiceList.add(originalBill.getString("billno"));
                            continue;
                        }
                        BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originalBill);
                        billVo.setSystemSource(systemCode);
                        // The creator is blanked and the system source is set from the request, so
                        // the returned bills do not carry those stored values.
                        billVo.setCreator("");
                        String invoiceType = originalBill.getString("invoicetype");
                        billVo.setInvoiceTypes(invoiceType, originalBill.getString("salertaxno"), originalBill.getString("jqbh"));
                        // The bill date is sent as a formatted string, not a date object.
                        billVo.setBillDate(DateUtils.format(originalBill.getDate("billdate"), "yyyy-MM-dd HH:mm:ss"));
                        array.add(billVo);
                    }
                    LOGGER.info("返回的JSON数组列表大小:{}，已开票的订单数据列表大小:{}", array.size(), finishOpenInvoiceList.size());
                    // Returnable bills take precedence: a mix of open and finished bills returns
                    // only the open ones, with no message about the rest.
                    if (array.size() > 0) {
                        return ResponseVo.success(array.toJSONString());
                    }
                    if (finishOpenInvoiceList.size() > 0) {
                        // The message names the request's ddh value, not the stored bill numbers,
                        // and the response carries no data.
                        String message = String.format(ResManager.loadKDString("当前查询的订单号:%1$s数据已经完成开票！",
                                "QRGetBillListServiceImpl_4", "imc-sim-webapi", new Object[0]), param.getString("ddh"));
                        return ResponseVo.success(message, null);
                    }
                }
            } else {
                // A null or empty list from the external system ends here, before any query or
                // push.
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("未查到待开票对象数据！", "QRGetBillListServiceImpl_1", "imc-sim-webapi", new Object[0]));
            }

        } catch (KDBizException e) {
            // Business exceptions pass their own message to the caller without being logged. All
            // other exceptions are logged and replaced by the generic error message.
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error("QRGetBill Exception ", e);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), ScanApiErrCodeEnum.ERROR.getMsg());
        }
        // Reached when the second query finds no stored bill for the fetched numbers and system
        // code, and when the loaded records fall into neither group. It reuses the empty-input
        // message.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi", new Object[0]));
    }
}
