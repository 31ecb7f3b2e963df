/*
 * Issues a vehicle invoice for an open-API request, using the caller's serial number as the bill
 * number so that a repeated call is answered without issuing again. The request JSON is parsed
 * into a DTO, and the seller is resolved from its tax number. The code then looks up a bill for
 * that seller's org and serial number. If none exists, it builds one from the DTO, fills in
 * defaults through fillInInvoiceData and buildMainData, runs the openinvoice operation and checks
 * the tax device. It then issues the invoice, records the response on the bill, saves it and turns
 * the outcome into a success or failure response.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.VehicleInvoiceOpenDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.tuple.Pair;

public class VehicleInvoiceOpenServiceImpl implements OpenApiService {

    protected static final Log log = LogFactory.getLog(VehicleInvoiceOpenServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        VehicleInvoiceOpenDTO vehicleInvoice = JSONObject.parseObject(data, VehicleInvoiceOpenDTO.class);

        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]调用机动车开票传入参数[%s]", requestVo.getBusinessSystemCode(), data));
        }
        // 非空校验
        if (StringUtils.isBlank(vehicleInvoice.getSalerTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getMsg());
        }
        // SaleInfo supplies everything seller-side used later: org id, authorised device ids,
        // default device, and the combined bank and address strings.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNo(vehicleInvoice.getSalerTaxNo());
        // The serial number is matched against billno within the seller's org, so two sellers may
        // reuse the same serial number.
        DynamicObject invoice = queryInvoiceByBillNo(saleInfo.getOrgId(), vehicleInvoice.getSerialNo());
        // An invoice code and number are both present only once a bill has been issued, so the
        // stored invoice is returned as a success with no second issue.
        if (null != invoice && StringUtils.isNotBlank(invoice.getString("invoicecode"))
                && StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
            return ResponseVo.success(
                    ResManager.loadKDString("开票成功", "VehicleInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]),
                    SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(invoice)));
        }

        // 存储单据
        if (null == invoice) {
            // Only a missing bill is built here; a bill that exists but lacks a code or number is
            // reissued as loaded, skipping fill-in, the openinvoice operation and the device
            // checks.
            invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
            // DTO values are copied first, so fillInInvoiceData only supplies fields the caller
            // left blank, except for the fields buildMainData always sets.
            DynamicObjectUtil.bean2DynamicObject(vehicleInvoice, invoice);
            try {
                fillInInvoiceData(invoice, saleInfo);
                // 执行openinvoice操作
                OperationResult operationResult =
                        OperationServiceHelper.executeOperate("openinvoice", "sim_vatinvoice_vehicles",
                                new DynamicObject[]{invoice}, null);
                // A failed openinvoice operation returns its collected error messages, and nothing
                // is issued or saved here.
                if (!operationResult.isSuccess()) {
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                            OperationConstant.getErrorMsg(operationResult));
                }
                // 校验设备编号
                QFilter filter = new QFilter("equipmentno", "=", invoice.getString("jqbh"));
                filter.and("authstatus", "=", "1");// 已认证的
                filter.and("epinfo.number", "=", saleInfo.getSaleTaxNo());
                // jqbh is either the caller's device number or the seller's default; it must match
                // an authenticated equipment record under the seller's tax number.
                DynamicObject taxEquipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "id,disen", filter.toArray());
                if (taxEquipment == null) {
                    throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(),
                            String.format(ResManager.loadKDString("销方税号[%1$s]下不存在设备编号[%2$s]",
                                    "VehicleInvoiceOpenServiceImpl_4", "imc-sim-webapi", new Object[0]),
                                    saleInfo.getSaleTaxNo(), invoice.getString("jqbh")));
                }
                // A matching device must also be in the seller's own device list; this case gives
                // the same error code and message as a device that is not found.
                if (!saleInfo.getDevNoList().contains(taxEquipment.getLong("id"))) {
                    throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(),
                            String.format(ResManager.loadKDString("销方税号[%1$s]下不存在设备编号[%2$s]",
                                    "VehicleInvoiceOpenServiceImpl_4", "imc-sim-webapi", new Object[0]),
                                    saleInfo.getSaleTaxNo(), invoice.getString("jqbh")));
                }
                // disen "0" marks the device as disabled.
                if ("0".equalsIgnoreCase(taxEquipment.getString("disen"))) {
                    throw new MsgException(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(),
                            String.format(ResManager.loadKDString("设备编号[%s]已被禁用",
                                    "VehicleInvoiceOpenServiceImpl_6", "imc-sim-webapi", new Object[0]),
                                    invoice.getString("jqbh")));
                }
            } catch (MsgException e) {
                // Errors thrown by the fill-in step or the device checks become a failure response
                // carrying their own code and message.
                return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
            }
        }

        // 调用开票接口
        ComponentResponse<VehicleInvoiceIssueResponseDTO> response = IssueInvoiceService.doIssueVehicleInvoice(invoice);
        // The issue response is applied to the bill, and the bill is saved before the outcome is
        // checked, so failed attempts are stored too.
        IssueInvoiceService.handleVehicleInvoice(response, invoice);

        ImcSaveServiceHelper.update(invoice);

        if (response.isSucess()) {
            return ResponseVo.success(
                    ResManager.loadKDString("开票成功", "VehicleInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]),
                    SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(invoice))
            );
        } else {
            // On failure the caller receives the issuing service's description rather than an
            // operation message.
            return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), response.getDescription());
        }
    }

    /**
     * The first load uses an empty field list only to find a matching bill; the second load by
     * primary key fetches the full object. Returns null when no bill matches.
     */
    private DynamicObject queryInvoiceByBillNo(long orgId, String billNo) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", "",
                new QFilter("orgid", "=", orgId)
                        .and("billno","=",billNo).toArray());
        if(invoice != null)
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),
                    "sim_vatinvoice_vehicles");
        return invoice;
    }

    /**
     * Completes a DTO-built bill: buyer tax number from an invoice-title strategy, seller bank and
     * address, default device, the tax total and the net amount, then the fixed header fields.
     */
    private void fillInInvoiceData(DynamicObject invoice, SaleInfo saleInfo) {
        // 如果购方名称是认证过的，使用认证过的购方统一信用代码/纳税人识别号
        String buyerName = invoice.getString("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            // 查询抬头策略信息
            DynamicObject buyerObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                    String.join(",", "name", "buyertype", "idcode", "taxno"),
                    new QFilter("name", "=", buyerName)
                            .toArray());
            if (buyerObj != null) {
                String taxNo;
                // For buyer type "2" the strategy's idcode is used; for any other type its taxno.
                // Either value only fills a blank buyertaxno.
                if ("2".equals(buyerObj.getString("buyertype")))
                    taxNo = buyerObj.getString("idcode");
                else
                    taxNo = buyerObj.getString("taxno");
                fillInNullValue(invoice, "buyertaxno", taxNo);
            }
        }

        // 销方银行信息
        Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(saleInfo.getSaleBankAndBankAcc());
        // The seller's combined bank string is split into bank name and account, and each part
        // fills its field only if that field is blank.
        fillInNullValue(invoice, "salerbankname", bankAndAccPair.getKey());
        fillInNullValue(invoice, "saleraccount", bankAndAccPair.getValue());

        // 销方地址电话
        Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleInfo.getSaleAddrAndPhone());
        fillInNullValue(invoice, "saleraddress", addrPhonePair.getKey());
        fillInNullValue(invoice, "salerphone", addrPhonePair.getValue());

        // 默认设备编号填充
        fillInNullValue(invoice, "jqbh", saleInfo.getDefaultDev());

        // 补齐合计税额
        BigDecimal totalAmount = invoice.getBigDecimal("totalamount");
        String taxRateStr = invoice.getString("taxrate");
        // Tax is derived only when the rate is a number, and it replaces totaltax only if the
        // caller sent none or zero.
        if (StringUtils.isNotBlank(taxRateStr) && BigDecimalUtil.isNumber(taxRateStr)) {
            BigDecimal tax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO, taxRateStr, true);
            BigDecimal totalTax = invoice.getBigDecimal("totaltax");
            if (MathUtils.isNullOrZero(totalTax)) {
                invoice.set("totaltax", tax);
            }
        }

        // The net amount is the total minus the tax, for example 113.00 minus 13.00 gives 100.00.
        invoice.set("invoiceamount", invoice.getBigDecimal("totalamount").subtract(invoice.getBigDecimal("totaltax")));
        // 部分字段特殊值填充
        buildMainData(invoice, saleInfo);
    }

    /**
     * Sets header fields unconditionally, overriding DTO values: org, issue and source types, a
     * unique vehicle_ order number, invoice type and "none" issue status. Invoice codes, numbers,
     * check code and times are cleared so no stale value can make the bill look issued.
     */
    private void buildMainData(DynamicObject invoice, SaleInfo saleInfo) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", saleInfo.getOrgId());
        invoice.set("orgid", org);
        invoice.set("issuetype", "0");
        invoice.set("billsource", "4");
        invoice.set("createtime", new Date());
        invoice.set("orderno", "vehicle_" + UUID.next());
        invoice.set("remark", "一车一票");
        invoice.set("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());

        invoice.set("checkcode", "");
        invoice.set("invaliddate",null);
        invoice.set("invoicestatus", "");
        invoice.set("issuetime", null);
        // 发票代码、发票号码
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");

        // 原始发票代码、原始发票号码
        invoice.set("originalinvoicecode", "");
        invoice.set("originalinvoiceno", "");
        invoice.set("originalissuetime", null);
        // This runs after buyertaxno has been filled, so for version "0" a blank buyercardno
        // receives the resolved buyer tax number.
        if ("0".equals(invoice.get("version"))) {
            fillInNullValue(invoice, "buyercardno", invoice.getString("buyertaxno"));
        }
    }

    /**
     * Writes only when the current value is blank (null, empty or whitespace); the value written
     * may itself be null.
     */
    private void fillInNullValue(DynamicObject invoice, String key, String value) {
        String invoiceValue = invoice.getString(key);
        if (StringUtils.isBlank(invoiceValue)) {
            invoice.set(key, value);
        }
    }
}
