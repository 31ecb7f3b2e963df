/*
 * The bill is loaded by number, and for each invoice tied to it in sim_bill_inv_relation (sbillno
 * to tbillid) the invoice's number and issue status are collected. These are posted with the
 * bill's source system and confirm state to the bizsys endpoint /callback.
 */
package kd.imc.sim.billcenter.issuecallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.OutsideHttpHelper;

/**
 * Tells a business system how its bill stands in the bill centre.
 */
public class BillCenterCallBackServiceImpl {

    /**
     * Used only to record a bill number that is not found.
     */
    private static final Log LOG = LogFactory.getLog(BillCenterCallBackServiceImpl.class);

    /** Sends the bill's confirm state and the invoices issued for it to the system the bill came from. */
    public void callbackToSystem(String billNo) {
        // Only the three fields read below are loaded.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", "billno,systemsource,confirmstate", new QFilter("billno", "=", billNo).toArray());
        // An unknown bill number sends nothing.
        if (bill == null) {
            LOG.info("回传状态的单据不存在：" + billNo);
            return;
        }
        JSONArray invoices = new JSONArray();
        // A bill with no related invoices still gets a callback, with an empty invoices array.
        for (DynamicObject relation : QueryServiceHelper.query("sim_bill_inv_relation", "tbillid", new QFilter("sbillno", "=", billNo).toArray())) {
            // Each relation's tbillid is loaded as a whole sim_vatinvoice, one load per invoice.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(relation.get("tbillid"), "sim_vatinvoice");
            JSONObject issued = new JSONObject();
            issued.put("invoiceNo", invoice.getString("invoiceno"));
            issued.put("issueStatus", invoice.getString("issuestatus"));
            invoices.add(issued);
        }
        JSONObject status = new JSONObject();
        status.put("systemCode", bill.getString("systemsource"));
        status.put("billNo", billNo);
        status.put("confirmState", bill.getString("confirmstate"));
        status.put("invoices", invoices);
        // The reply of the post is not read here.
        OutsideHttpHelper.post("bizsys", "/callback", status.toJSONString());
    }
}
