package kd.imc.sim.common.service;

import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.bdm.common.dto.ComponentResponse;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.service.issueinvoice.IIssueInvoice;
import kd.imc.sim.common.service.issueinvoice.IssueInvoiceFactory;

/**
 * Issues saved invoices through the channel of their type.
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    /** Issues the invoice, under a new order number when it has none; a failure is kept on the invoice as failed with its reason. */
    public static void doIssueInvoice(DynamicObject invoice) {
        if (invoice.getString("orderno").isEmpty()) {
            invoice.set("orderno", UUID.next());
        }
        try {
            IIssueInvoice issueInvoice = IssueInvoiceFactory.getIssueInvoice(invoice);
            if (issueInvoice == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("没有可开具该发票种类的通道", "IssueInvoiceService_0", "imc-sim-common"));
            }
            issueInvoice.issueInvoice(invoice);
        } catch (RuntimeException e) {
            LOGGER.error("开票失败：" + invoice.getString("orderno"), e);
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", e.getMessage());
            ImcSaveServiceHelper.save(invoice);
        }
    }

    /** The tax organisation of a bill: the main organisation of its seller's enterprise. */
    public static void updateTaxOrg(DynamicObject bill) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id",
                new QFilter("epinfo.number", "=", bill.getString("salertaxno")).and("enterprisemainorg", "=", "1").toArray());
        bill.set("taxorg", org == null ? bill.get("orgid") : org.getPkValue());
    }

    /** Issues the vehicle invoice on its device; the device's answer, refused or with the code, number and time. */
    public static ComponentResponse<VehicleInvoiceIssueResponseDTO> doIssueVehicleInvoice(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        request.put("jqbh", invoice.getString("jqbh"));
        request.put("taxNo", invoice.getString("salertaxno"));
        request.put("orderNo", invoice.getString("orderno"));
        request.put("invoiceType", invoice.getString("invoicetype"));
        request.put("totalAmount", invoice.getBigDecimal("totalamount"));
        request.put("totalTax", invoice.getBigDecimal("totaltax"));
        JSONObject reply = JSON.parseObject(OutsideHttpHelper.post("device", "/issue", request.toJSONString()));
        ComponentResponse<VehicleInvoiceIssueResponseDTO> response = new ComponentResponse<>();
        response.setSucess(reply.getBooleanValue("success"));
        response.setDescription(reply.getString("description"));
        if (response.isSucess()) {
            response.setData(reply.getJSONObject("data").toJavaObject(VehicleInvoiceIssueResponseDTO.class));
        }
        return response;
    }

    /** Keeps the device's answer on the vehicle invoice: issued with its code, number and time, or failed with the reason. */
    public static void handleVehicleInvoice(ComponentResponse<VehicleInvoiceIssueResponseDTO> response, DynamicObject invoice) {
        if (response.isSucess()) {
            invoice.set("invoicecode", response.getData().getInvoiceCode());
            invoice.set("invoiceno", response.getData().getInvoiceNo());
            invoice.set("issuetime", DateUtils.handleDate(response.getData().getIssueTime()));
            invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            invoice.set("invoicestatus", "0");
        } else {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", response.getDescription());
        }
    }
}
