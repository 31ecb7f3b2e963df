/*
 * Finds the red-confirmation bill or red information sheet that a negative bill points to, and
 * moves red information sheets between sim_red_info records and the device's JSON. checkInfoCode
 * records each info code it accepts in the caller's map, so the same map must be passed for every
 * bill of one push for duplicates to be caught. Upload and download both go through deviceReply,
 * which throws on a failed reply and otherwise hands back the data object, bound to the Resp93007
 * types. convertResp93007ToDynamicObject and setState turn downloaded sheets back into records,
 * split into new ones to save and existing ones to update. The only state kept across calls is the
 * serial counter.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.model.redinfo.Resp93007Fyxm;
import kd.imc.sim.common.model.redinfo.Resp93007Hzxxb;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The red-confirmation bill (all-electronic) or red information sheet a negative bill names, and the
 * red information sheets (sim_red_info) exchanged with the tax-control device.
 */
public class RedInfoHelper {

    /**
     * Shared by every caller in the JVM; only its value modulo 100 is used, as the two-digit
     * suffix that separates serial numbers made within the same second.
     */
    private static final AtomicInteger SERIAL = new AtomicInteger();

    /**
     * The bill or sheet of the bill's infoCode, or null when it names none; one that does not exist,
     * or is named by two bills of the push, is an error.
     */
    public static DynamicObject checkInfoCode(BillVo bill, long orgId, Map<String, String> infoCodeMap, String billName) {
        String infoCode = bill.getInfoCode();
        // A blank or missing info code means the bill names nothing, and the map is left
        // unchanged.
        if (infoCode == null || infoCode.trim().isEmpty()) {
            return null;
        }
        // A code already in the map was accepted for an earlier bill of this push, so the message
        // names both bill numbers.
        if (infoCodeMap.containsKey(infoCode)) {
            throw new MsgException(String.format(ResManager.loadKDString("单据编号[%1$s]与[%2$s]的%3$s编号%4$s重复", "RedInfoHelper_0", "imc-sim-common"),
                    bill.getBillNo(), infoCodeMap.get(infoCode), billName, infoCode));
        }
        // All-electronic invoice types name a red-confirmation bill by its number, and other types
        // name a red information sheet by its info code.
        boolean etc = InvoiceUtils.isEtcInvoice(bill.getInvoiceType());
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(etc ? "sim_red_confirm_bill" : "sim_red_info", "", new QFilter(etc ? "number" : "infocode", "=", infoCode).toArray());
        if (redInfo == null) {
            throw new MsgException(String.format(ResManager.loadKDString("单据编号[%1$s]的%2$s[%3$s]不存在", "RedInfoHelper_1", "imc-sim-common"),
                    bill.getBillNo(), billName, infoCode));
        }
        // The code is recorded only after the lookup succeeds, so a bill that fails leaves the map
        // as it was.
        infoCodeMap.put(infoCode, bill.getBillNo());
        return redInfo;
    }

    /** A new serial number of a sheet applied on the device: the device number, the time to the second and a sequence. */
    public static String generateRedInfoSerialNo(String deviceNo) {
        // Each call builds its own SimpleDateFormat, so no formatter is shared between threads.
        // %02d pads the suffix to two digits: when the counter moves from 104 to 105, the suffix
        // is "05".
        return deviceNo + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + String.format("%02d", SERIAL.incrementAndGet() % 100);
    }

    /** The tax authority (taxorg) of the enterprise with the tax number, or null. */
    public static Long getTaxOrgId(String taxNo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "taxorg", new QFilter("number", "=", taxNo).toArray());
        // Gives null when no enterprise has that tax number.
        return enterprise == null ? null : enterprise.getLong("taxorg");
    }

    /** Sends the sheet to its device (jqbh) for the tax authority; gives the sheet as approved, with its number, or throws the refusal. */
    public static Resp93007Hzxxb uploadRedInfo(DynamicObject redInfo) {
        JSONObject sheet = new JSONObject();
        // Each device key takes one record field. Amounts and tax go as BigDecimal, while quantity
        // and unit price go as text through plain().
        sheet.put("sqdh", redInfo.getString("infoserialno"));
        sheet.put("sqfsh", redInfo.getString("applytaxno"));
        sheet.put("fpdm", redInfo.getString("originalinvoicecode"));
        sheet.put("fphm", redInfo.getString("originalinvoiceno"));
        sheet.put("xfmc", redInfo.getString("salername"));
        sheet.put("xfsh", redInfo.getString("salertaxno"));
        sheet.put("gfmc", redInfo.getString("buyername"));
        sheet.put("gfsh", redInfo.getString("buyertaxno"));
        sheet.put("invoicetype", redInfo.getString("invoicetype"));
        sheet.put("hjje", redInfo.getBigDecimal("invoiceamount"));
        sheet.put("hjse", redInfo.getBigDecimal("totaltax"));
        sheet.put("zhsj", redInfo.getString("maintaxrate"));
        JSONArray lines = new JSONArray();
        for (DynamicObject item : redInfo.getDynamicObjectCollection("items")) {
            JSONObject line = new JSONObject();
            line.put("spmc", item.getString("goodsname"));
            line.put("ggxh", item.getString("specification"));
            line.put("dw", item.getString("unit"));
            // Quantity and price must hold a BigDecimal or nothing. For example, 2.500 is sent as
            // "2.5", and a missing value as "" rather than null.
            line.put("spsl", plain(item.get("num")));
            line.put("spdj", plain(item.get("unitprice")));
            line.put("je", item.getBigDecimal("amount"));
            line.put("sl", item.getString("taxrate"));
            line.put("se", item.getBigDecimal("tax"));
            line.put("spbm", item.getString("goodscode"));
            line.put("yhzcbs", item.getString("taxpremark"));
            line.put("zzstsgl", item.getString("zzstsgl"));
            lines.add(line);
        }
        sheet.put("fyxm", lines);
        JSONObject request = new JSONObject();
        // The device number sits at the top level of the request, beside the sheet rather than
        // inside it.
        request.put("jqbh", redInfo.getString("jqbh"));
        request.put("sheet", sheet);
        // A failed reply throws in deviceReply. Otherwise the data object is bound to
        // Resp93007Hzxxb, which carries the number and state that setState reads.
        return deviceReply("/redinfo/upload", request).toJavaObject(Resp93007Hzxxb.class);
    }

    /** A number as the device takes it, "" when there is none. */
    private static String plain(Object number) {
        // stripTrailingZeros followed by toPlainString avoids exponent form: 10.00 gives "10", and
        // 1E+1 also gives "10".
        return number == null ? "" : ((BigDecimal) number).stripTrailingZeros().toPlainString();
    }

    /** The sheets the device serves for the request; the device needs nothing of the organisation asking. */
    public static Resp93007 downloadRedInfo(RedInfoDownloadRequestDTO request, long orgId) {
        JSONObject body = (JSONObject) JSON.toJSON(request);
        // jqbh is copied from getKjf_jh, so the body carries the device number under the same key
        // an upload uses.
        body.put("jqbh", request.getKjf_jh());
        return deviceReply("/redinfo/download", body).toJavaObject(Resp93007.class);
    }

    private static JSONObject deviceReply(String path, JSONObject request) {
        JSONObject reply = JSON.parseObject(OutsideHttpHelper.post("device", path, request.toJSONString()));
        // getBooleanValue treats a missing success flag as false. Only the description is thrown,
        // without any error code.
        if (!reply.getBooleanValue("success")) {
            throw new MsgException(reply.getString("description"));
        }
        return reply.getJSONObject("data");
    }

    /**
     * The downloaded sheets as records of the organisation and device: ("save", new ones) and
     * ("update", those already kept under their number, with the state the device gave).
     */
    public static List<Pair<String, List<DynamicObject>>> convertResp93007ToDynamicObject(List<Resp93007Hzxxb> sheets, long orgId, String deviceNo) {
        List<DynamicObject> added = new ArrayList<>();
        List<DynamicObject> updated = new ArrayList<>();
        // A null list is treated as empty, which returns two empty groups.
        for (Resp93007Hzxxb sheet : sheets == null ? new ArrayList<Resp93007Hzxxb>() : sheets) {
            // Existing records are found by info code alone, whatever their organisation or
            // device.
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "", new QFilter("infocode", "=", sheet.getXxbbh()).toArray());
            if (redInfo == null) {
                // A new record uses the serial number as both its bill number and its
                // infoserialno, and takes the given organisation and device with source "2".
                redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
                redInfo.set("billno", sheet.getSqdh());
                redInfo.set("infoserialno", sheet.getSqdh());
                redInfo.set("infocode", sheet.getXxbbh());
                redInfo.set("applytaxno", sheet.getSqfsh());
                redInfo.set("originalinvoicecode", sheet.getFpdm());
                redInfo.set("originalinvoiceno", sheet.getFphm());
                redInfo.set("salername", sheet.getXfmc());
                redInfo.set("salertaxno", sheet.getXfsh());
                redInfo.set("buyername", sheet.getGfmc());
                redInfo.set("buyertaxno", sheet.getGfsh());
                redInfo.set("invoicetype", sheet.getInvoicetype());
                redInfo.set("invoiceamount", sheet.getHjje());
                redInfo.set("totaltax", sheet.getHjse());
                // The total is amount plus tax: 100 and 13 give 113.
                redInfo.set("totalamount", sheet.getHjje().add(sheet.getHjse()));
                redInfo.set("maintaxrate", sheet.getZhsj());
                redInfo.set("infodate", sheet.getDate());
                redInfo.set("org", orgId);
                redInfo.set("jqbh", deviceNo);
                redInfo.set("infosource", "2");
                DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
                for (Resp93007Fyxm line : sheet.getFyxm() == null ? new ArrayList<Resp93007Fyxm>() : sheet.getFyxm()) {
                    DynamicObject item = items.addNew();
                    item.set("goodsname", line.getSpmc());
                    item.set("specification", line.getGgxh());
                    item.set("unit", line.getDw());
                    item.set("num", line.getSpsl());
                    item.set("unitprice", line.getSpdj());
                    item.set("amount", line.getJe());
                    item.set("taxrate", line.getSl());
                    item.set("tax", line.getSe());
                    // Each line's total is likewise amount plus tax: 50 and 6.5 give 56.5.
                    item.set("taxamount", line.getJe().add(line.getSe()));
                    item.set("goodscode", line.getSpbm());
                }
                added.add(redInfo);
            } else {
                // An existing record keeps its fields; only setState below changes it.
                updated.add(redInfo);
            }
            // This runs for new and existing records alike, after any items have been built.
            setState(redInfo, sheet);
        }
        List<Pair<String, List<DynamicObject>>> pairs = new ArrayList<>();
        // Both groups are always returned, in this order, even when they are empty.
        pairs.add(Pair.of("save", added));
        pairs.add(Pair.of("update", updated));
        return pairs;
    }

    /** The sheet's number and state as the device gives them: status 3 once approved (TZD0000), else 2. */
    public static void setState(DynamicObject redInfo, Resp93007Hzxxb sheet) {
        redInfo.set("infocode", sheet.getXxbbh());
        redInfo.set("infostatus", sheet.getXxbzt());
        redInfo.set("statusdescribe", sheet.getZtms());
        // Any state other than TZD0000, including null, gives status 2.
        redInfo.set("status", "TZD0000".equals(sheet.getXxbzt()) ? "3" : "2");
    }
}
