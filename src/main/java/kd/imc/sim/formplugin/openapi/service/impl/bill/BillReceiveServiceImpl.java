/*
 * Receives invoicing bill data through the open API. It hands the raw payload first to the
 * interface-log service and then to the common service, which stores the business bill and its
 * details. The two saves run only while a cluster-wide lock is held, so concurrent requests do not
 * process data at the same time. Two deprecated private methods map JSON header and detail fields
 * onto a sim_bill_list object and its entry rows without saving anything; nothing in the shown
 * code calls them.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceCoreService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the logger; each call creates its own service objects and lock.
 */
public class BillReceiveServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(BillReceiveServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        // The whole payload is logged before validation, so even empty or rejected requests leave
        // a trace.
        LOGGER.info("BillReceiveServiceImpl, data:{}", data);
        // A null or empty payload is rejected before any lock is taken; isEmpty does not reject a
        // whitespace-only body.
        if(StringUtils.isEmpty(data)) {
            return ApiResult.fail(ResManager.loadKDString("请求的结构体内容为空！","BillReceiveServiceImpl_0", "imc-sim-webapi"));
        }

        // Every request uses the same lock name and key, so one request at a time, across nodes,
        // runs the two saves.
        DLock lock = DLock.create("BillDataReceiveThread", "BillDataReceiveThread");
        try {
            // tryLock does not wait. If another request holds the lock, neither save runs and the
            // request is refused as being handled.
            if(lock.tryLock()){
                // The raw payload is logged before the core data is saved, so it is already stored
                // if the core save later throws.
                dealSaveBillInvoiceLogDataMethod(data);
                //保存业务单据和单据详情公共标准表
                dealSaveBillInvoiceCoreDataMethod(data);
            } else {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }
        } catch (Exception e) {
           // Any exception from either save is reported as a failure carrying its message. A
           // failure in the core save does not undo the log save, because no transaction is opened
           // here.
           String errorMsg = e.getMessage();
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    String.format(ResManager.loadKDString("接收开票账单数据出现异常:%1$s", "BillReceiveServiceImpl_3", "imc-sim-webapi"), errorMsg));
        }finally {
            // unlock runs in finally on every path, including the one where tryLock returned
            // false.
            lock.unlock();
        }

        // Success is returned when the lock was acquired and no exception occurred.
        return ResponseVo.success(ResManager.loadKDString("成功","BillReceiveServiceImpl_1", "imc-sim-webapi"));
    }

    /**
     * 保存开票平台账单发票公共数据
     * @param data
     */
    private void dealSaveBillInvoiceCoreDataMethod(String data) {
        //创建账单公共信息
        BillCenterInvoiceCommonService invoiceCommonService = new BillCenterInvoiceCommonService();
        // The whole raw JSON string is passed on; parsing and persistence of the bill header and
        // details happen inside BillCenterInvoiceCommonService.
        invoiceCommonService.dealSaveBillInvoiceCoreDataMethod(data);
    }

    /**
     * 保存接口原始数据
     * @param data
     */
    private void dealSaveBillInvoiceLogDataMethod(String data) {
        //创建接口日志数据入库
        BillCenterInvoiceLogService invoiceLogService = new BillCenterInvoiceLogService();
        // Receives the same unparsed string as the core save, so it records exactly what the
        // caller sent.
        invoiceLogService.dealSaveInterfaceLogDataByType(data);
    }

    /**
     * 处理开票平台-账单明细信息
     * @param invoiceBillObject
     * @param jsonObject
     */
    @Deprecated
    private void dealInvoiceBillDetailMethod(DynamicObject invoiceBillObject, JSONObject jsonObject) {
        // Rows are added to the entry collection of the passed-in object. Nothing is saved here;
        // persisting the parent object is left to the caller.
        DynamicObjectCollection dynamicObjectCollection = invoiceBillObject.getDynamicObjectCollection("t_sim_billings_item");
        int size = 0;
        // If the object has no such entry collection, the method returns before reading the JSON
        // at all.
        if(dynamicObjectCollection == null){
            return;
        }else{
            size = dynamicObjectCollection.size();
        }
        // billDetail is read as a string and parsed separately, so it may arrive as a JSON array
        // or as a string holding one.
        String billDetail = jsonObject.getString("billDetail");
        LOGGER.info("dealInvoiceBillDetailMethod, billDetail:{}, dynamicObjectCollection大小:{}", billDetail, size);
        if(StringUtils.isNotEmpty(billDetail)) {
            // An empty or missing billDetail adds no rows, and neither does an empty array.
            JSONArray jsonArray = JSONArray.parseArray(billDetail);
            if (null == dynamicObjectCollection) {
                return;
            }
            if(jsonArray != null && jsonArray.size() > 0){
                for (int i = 0; i < jsonArray.size(); i++) {
                    // New rows are appended and existing rows are kept, so calling this twice with
                    // the same JSON duplicates every line.
                    DynamicObject billItemObject = dynamicObjectCollection.addNew();
                    // Each row takes the bill number from the header object, not from the detail
                    // element, so all rows share the parent's billNo.
                    billItemObject.set("billingsno",  jsonObject.getString("billNo"));
                    JSONObject subObject = jsonArray.getJSONObject(i);
                    //明细id
                    String detailId = subObject.getString("detailId");
                    billItemObject.set("detailid", detailId);

                    //商品明细编号
                    String goodsNumber = subObject.getString("goodsNumber");
                    billItemObject.set("goodsnumber", goodsNumber);

                    //行性质
                    int lineProperty = subObject.getInteger("lineProperty");
                    billItemObject.set("lineProperty", lineProperty);

                    //商品编码
                    String goodsCode = subObject.getString("goodsCode");
                    billItemObject.set("goodscode",  goodsCode);

                    //商品名称
                    String goodsName = subObject.getString("goodsName");
                    billItemObject.set("goodsname",  goodsName);

                    //税率
                    String taxRate = subObject.getString("taxRate");
                    billItemObject.set("taxrate",  taxRate);

                    //税额
                    BigDecimal taxAmount = subObject.getBigDecimal("taxAmount");
                    billItemObject.set("taxamount",  taxAmount);

                    //金额
                    BigDecimal lineAmount = subObject.getBigDecimal("amount");
                    billItemObject.set("amount",  lineAmount);

                    //单价
                    BigDecimal linePrice = subObject.getBigDecimal("price");
                    billItemObject.set("unitprice",  linePrice);

                    //数量
                    BigDecimal quantity = subObject.getBigDecimal("quantity");
                    billItemObject.set("num", quantity);

                    //商品规格
                    String specification = subObject.getString("specification");
                    billItemObject.set("specification", specification);

                    //单位
                    String units = subObject.getString("units");
                    billItemObject.set("unit", units);

                    //优惠政策标识
                    BigDecimal privilegeFlag = subObject.getBigDecimal("privilegeFlag");
                    billItemObject.set("privilegeflag", privilegeFlag);

                    //优惠政策内容
                    String privilegeContent = subObject.getString("privilegeContent");
                    billItemObject.set("privilegecontent", privilegeContent);

                    //备用文本1
                    String textField1 = subObject.getString("textField1");
                    billItemObject.set("detail_textfield1", textField1);

                    //备用文本2
                    String textField2 = subObject.getString("textField2");
                    billItemObject.set("detail_textfield2", textField2);

                    //备用文本3
                    String textField3 = subObject.getString("textField3");
                    billItemObject.set("detail_textfield3", textField3);
                }
            }
        }
    }

    /**
     * 处理开票平台-账单头信息
     * @param jsonObject
     * @return
     */
    @Deprecated
    private DynamicObject dealInvoiceBillHeaderMethod(JSONObject jsonObject) {
        // The bill number is the match key: an existing sim_bill_list with the same billno is
        // updated in place, and otherwise a new one is created below.
        String billNo = jsonObject.getString("billNo");
        new BillCenterInvoiceCoreService();
        QFilter qFilter = new QFilter("billno", "=", billNo);
        DynamicObject billInvoiceObject = BillCenterInvoiceCoreService.queryBillInvoiceByCondition(qFilter);
        if(billInvoiceObject == null){
            // A new object exists only in memory until someone saves it; this method never saves.
            billInvoiceObject = BusinessDataServiceHelper.newDynamicObject("sim_bill_list");
        }
        //资源归属组织
        String orgCode = jsonObject.getString("orgCode");
        // The organisation code is stored as received; it is not resolved to an organisation id
        // here.
        billInvoiceObject.set("resourceorg", orgCode);

        //账单日
        String billDate = jsonObject.getString("billDate");
        // Date strings go through DateUtils.stringToDate, so the accepted format and the handling
        // of a missing billDate are those of that utility.
        billInvoiceObject.set("billdate", DateUtils.stringToDate(billDate));

        //金额合计
        BigDecimal totalAmount = jsonObject.getBigDecimal("totalAmount");
        billInvoiceObject.set("billamount", totalAmount);

        //将状态设置成待开票
        billInvoiceObject.set("billprocessstatus", "0");

        //账单状态
        String billingsstatus = jsonObject.getString("billingsstatus");
        // billingsstatus comes straight from the caller, unlike billprocessstatus above.
        billInvoiceObject.set("billingsstatus", billingsstatus);

        //销售方纳税人识别号
        String sellerTaxpayerId = jsonObject.getString("sellerTaxpayerId");
        billInvoiceObject.set("sellertaxno", sellerTaxpayerId);

        //销售方名称
        String sellerName = jsonObject.getString("sellerName");
        billInvoiceObject.set("sellername", sellerName);

        //sellerbank
        String sellerbank = jsonObject.getString("sellerbank");
        billInvoiceObject.set("sellerbank", sellerbank);

        //selleraccount
        String selleraccount = jsonObject.getString("selleraccount");
        billInvoiceObject.set("selleraccount", selleraccount);

        //selleraddress
        String selleraddress = jsonObject.getString("selleraddress");
        billInvoiceObject.set("selleraddress", selleraddress);

        //sellerphone
        String sellerphone = jsonObject.getString("sellerphone");
        billInvoiceObject.set("sellerphone", sellerphone);
        //includeTaxFlag
        String includeTaxFlag = jsonObject.getString("includeTaxFlag");
        // The tax-inclusion, auto-invoice and auto-merge flags are copied as strings without
        // validation; any value the caller sends is stored.
        billInvoiceObject.set("includetaxflag", includeTaxFlag);

        //自动开票标识
        String autoInvoice = jsonObject.getString("autoInvoice");
        billInvoiceObject.set("autoinvoice", autoInvoice);

        //自动合并开票标识
        String autoMerge = jsonObject.getString("autoMerge");
        billInvoiceObject.set("automerge", autoMerge);

        //购方性质
        String buyerProperty = jsonObject.getString("buyerProperty");
        billInvoiceObject.set("buyerproperty", buyerProperty);

        //开票优先级来源
        String priority = jsonObject.getString("priority");
        billInvoiceObject.set("priority", priority);

        //购买方名
        String buyerName = jsonObject.getString("buyerName");
        billInvoiceObject.set("buyername", buyerName);

        //购方纳税人识别号
        String buyerTaxpayerId = jsonObject.getString("buyerTaxpayerId");
        billInvoiceObject.set("buyertaxno", buyerTaxpayerId);

        //购方地址
        String buyeraddress = jsonObject.getString("buyeraddress");
        billInvoiceObject.set("buyeraddress", buyeraddress);

        //购方电话
        String buyerphone = jsonObject.getString("buyerphone");
        billInvoiceObject.set("buyerphone", buyerphone);

        //购方银行
        String buyerbank = jsonObject.getString("buyerbank");
        billInvoiceObject.set("buyerbank", buyerbank);

        //购方账号
        String buyeraccount = jsonObject.getString("buyeraccount");
        billInvoiceObject.set("buyeraccount", buyeraccount);

        //收票方电话号
        String buyerRecipientPhone = jsonObject.getString("buyerRecipientPhone");
        billInvoiceObject.set("buyerrecipientphone", buyerRecipientPhone);

        //收票方邮箱
        String buyerRecipientMail = jsonObject.getString("buyerRecipientMail");
        billInvoiceObject.set("buyerrecipientmail", buyerRecipientMail);

        //发票种类
        String invoiceType = jsonObject.getString("invoiceType");
        // Invoice type and special-invoice flag are stored as raw strings; no code mapping is
        // applied here.
        billInvoiceObject.set("invoicetype", invoiceType);

        //专票标识
        String specialType = jsonObject.getString("specialType");
        billInvoiceObject.set("specialtype", specialType);

        //开票人
        String drawer = jsonObject.getString("drawer");
        billInvoiceObject.set("drawer", drawer);

        //征收方式
        String taxationStyle = jsonObject.getString("taxationStyle");
        billInvoiceObject.set("taxationstyle", taxationStyle);

        //账单性质
        String billQuality = jsonObject.getString("billQuality");
        billInvoiceObject.set("billquality", billQuality);

        //原始账单编号
        String orgBillNo = jsonObject.getString("orgBillNo");
        // orgbillno records the caller's original bill number separately from billno, which stays
        // as the lookup key.
        billInvoiceObject.set("orgbillno", orgBillNo);

        //账单来源渠道
        String billType = jsonObject.getString("billType");
        billInvoiceObject.set("billtype", billType);

        //单据备注
        String remark = jsonObject.getString("remark");
        billInvoiceObject.set("remark", remark);

        //发票简易地址
        String simpleAddress = jsonObject.getString("simpleAddress");
        billInvoiceObject.set("simpleaddress", simpleAddress);

        //发票详细地址
        String detailAddress = jsonObject.getString("detailAddress");
        billInvoiceObject.set("detailaddress", detailAddress);

        //跨城标识
        String crossCitySign = jsonObject.getString("crossCitySign");
        billInvoiceObject.set("crosscitysign", crossCitySign);

        //计费面积单位
        String areaunit = jsonObject.getString("areaunit");
        billInvoiceObject.set("areaunit", areaunit);

        //租赁开始日期
        String startLeaseDate = jsonObject.getString("startLeaseDate");
        // Both lease dates use the same conversion as billDate, so each one behaves the same way
        // when it is missing.
        billInvoiceObject.set("startleasedate", DateUtils.stringToDate(startLeaseDate));

        //租赁结束日期
        String endLeaseDate = jsonObject.getString("endLeaseDate");
        billInvoiceObject.set("endleasedate", DateUtils.stringToDate(endLeaseDate));

        //楼盘ID
        String estateId = jsonObject.getString("estateId");
        billInvoiceObject.set("estateid", estateId);

        //创建时间
        billInvoiceObject.set("createtime", new Date());

        //创建人
        billInvoiceObject.set("creator", RequestContext.get().getCurrUserId());

        // The caller receives the header object, new or reloaded, with the fields above set but
        // nothing persisted.
        return  billInvoiceObject;
    }
}
