// Stand-in for the all-electronic tax platform: keeps each tax number's login state (and account), the invoices issued through it, numbered in sequence,
// and the red-confirmation bills registered on those invoices with their confirmation state.
package outside;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class TaxPlatform {
    /** The credit quota granted to every tax number, set by the system property alle.creditTotal. */
    private static final BigDecimal CREDIT_TOTAL = new BigDecimal(System.getProperty("alle.creditTotal", "1000000.00"));
    private static final Map<String, JSONObject> LOGINS = new HashMap<>();
    private static final Map<String, List<JSONObject>> ISSUED = new HashMap<>();
    /** Red-confirmation bills by uuid. */
    private static final Map<String, JSONObject> RED_CONFIRMS = new LinkedHashMap<>();
    /** The sequence the invoice numbers are allocated in. */
    private static long lastNumber;
    /** The sequence the red-confirmation bill numbers are allocated in. */
    private static long lastRedConfirm;

    static synchronized JSONObject handle(String path, JSONObject body) {
        String taxNo = body.getString("taxNo");
        if (taxNo == null || taxNo.isBlank()) {
            return fail("税号不能为空");
        }
        switch (path) {
            case "/login": {
                JSONObject login = new JSONObject();
                login.put("taxNo", taxNo);
                login.put("companyName", body.getString("companyName"));
                login.put("account", body.getString("account"));
                login.put("etaxAccountType", body.getIntValue("etaxAccountType"));
                login.put("needAuth", body.getBooleanValue("needAuth"));
                login.put("loginType", body.getString("loginType") == null ? "2" : body.getString("loginType"));
                LOGINS.put(taxNo, login);
                return success(login);
            }
            case "/login/check": {
                JSONObject login = LOGINS.get(taxNo);
                JSONObject state = new JSONObject();
                state.put("taxNo", taxNo);
                state.put("etaxAccountType", login == null ? -1 : login.getIntValue("etaxAccountType"));
                state.put("loginType", login == null ? "2" : login.getString("loginType"));
                state.put("companyName", login == null ? null : login.getString("companyName"));
                state.put("needAuth", login != null && body.getBooleanValue("checkAuth") && login.getBooleanValue("needAuth"));
                state.put("loginWebUrl", login == null ? "/alle/login?taxNo=" + taxNo : null);
                return success(state);
            }
            case "/credit/quota": {
                BigDecimal used = BigDecimal.ZERO;
                for (JSONObject invoice : ISSUED.getOrDefault(taxNo, new ArrayList<>())) {
                    used = used.add(invoice.getBigDecimal("totalAmount"));
                }
                JSONObject quota = new JSONObject();
                quota.put("totalVolume", CREDIT_TOTAL);
                quota.put("availableVolume", CREDIT_TOTAL.subtract(used));
                return success(quota);
            }
            case "/account/check": {
                JSONObject login = LOGINS.get(taxNo);
                String account = body.getString("account");
                return login != null && account != null && account.equals(login.getString("account")) ? success(new JSONObject())
                        : fail("账号" + account + "未登录税号" + taxNo);
            }
            case "/invoice/issue": {
                JSONObject issued = find(taxNo, body.getString("orderNo"));
                if (issued != null) {
                    return success(issued);
                }
                if (!LOGINS.containsKey(taxNo)) {
                    return fail("税号" + taxNo + "未登录电子税局");
                }
                boolean red = body.getString("redConfirmNo") != null && !body.getString("redConfirmNo").isEmpty();
                JSONObject redConfirm = red ? findRedConfirm(body.getString("redConfirmNo")) : null;
                if (red && (redConfirm == null || !"01,04".contains(redConfirm.getString("hzqrxxztDm")))) {
                    return fail("红字确认单" + body.getString("redConfirmNo") + "不存在或未确认");
                }
                issued = new JSONObject(body);
                issued.remove("request_path");
                issued.put("invoiceNo", String.format("%tY%018d", new Date(), ++lastNumber).substring(2));
                issued.put("issueTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                issued.put("fileUrl", OutsideServer.alleUrl() + "/file/" + issued.getString("invoiceNo") + ".pdf");
                ISSUED.computeIfAbsent(taxNo, k -> new ArrayList<>()).add(issued);
                if (redConfirm != null) {
                    redConfirm.put("hzfphm", issued.getString("invoiceNo"));
                    redConfirm.put("ykjhzfpbz", "Y");
                }
                return success(issued);
            }
            case "/invoice/query": {
                JSONObject issued = find(taxNo, body.getString("orderNo"));
                if (issued == null) {
                    JSONObject reply = fail("未查询到订单" + body.getString("orderNo") + "的发票");
                    reply.put("errorCode", "0010");
                    return reply;
                }
                return success(issued);
            }
            case "/invoice/download": {
                JSONObject issued = findByNumber(taxNo, body.getString("invoiceNo"));
                return issued == null ? fail("发票" + body.getString("invoiceNo") + "不存在") : success(issued);
            }
            case "/redconfirm/apply":
                return applyRedConfirm(taxNo, body);
            case "/redconfirm/confirm":
            case "/redconfirm/revoke":
                return changeRedConfirm(taxNo, body);
            case "/redconfirm/list": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject bill : RED_CONFIRMS.values()) {
                    String number = body.getString("hzfpxxqrdbh");
                    if (bill.getString("xsfnsrsbh").equals(body.getString("xsfnsrsbh")) && (number == null || number.equals(bill.getString("hzfpxxqrdbh")))) {
                        list.add(bill);
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("list", list);
                return success(reply);
            }
            case "/redconfirm/detail": {
                JSONObject bill = RED_CONFIRMS.get(body.getString("uuid"));
                return bill == null ? fail("红字确认单" + body.getString("uuid") + "不存在") : success(bill);
            }
            default:
                return fail("不支持的接口：" + path);
        }
    }

    /**
     * Registers a bill the seller enters on one of its issued invoices, if the red amount of the
     * live bills on it stays within the invoice's amount: no confirmation is needed when the buyer
     * has no tax number, else the other party must confirm (02 entered by the seller, 03 by the buyer).
     */
    private static JSONObject applyRedConfirm(String taxNo, JSONObject body) {
        JSONObject blue = findByNumber(taxNo, body.getString("lzfphm"));
        if (blue == null) {
            return fail("蓝字发票" + body.getString("lzfphm") + "不存在");
        }
        BigDecimal red = body.getBigDecimal("hzcxje").abs();
        for (JSONObject bill : RED_CONFIRMS.values()) {
            if (bill.getString("lzfphm").equals(blue.getString("invoiceNo")) && "01,02,03,04".contains(bill.getString("hzqrxxztDm"))) {
                red = red.add(bill.getBigDecimal("hzcxje").abs());
            }
        }
        if (red.compareTo(blue.getBigDecimal("totalAmount")) > 0) {
            return fail("红冲金额超过蓝字发票" + blue.getString("invoiceNo") + "的可红冲金额");
        }
        JSONObject bill = new JSONObject(body);
        bill.remove("request_path");
        bill.put("uuid", java.util.UUID.randomUUID().toString().replace("-", ""));
        bill.put("hzfpxxqrdbh", String.format("%tY%016d", new Date(), ++lastRedConfirm));
        bill.put("hzqrxxztDm", body.getString("gmfnsrsbh") == null || body.getString("gmfnsrsbh").isBlank() ? "01" : "1".equals(body.getString("lrfsf")) ? "03" : "02");
        bill.put("lzfppzDm", "81".equals(blue.getString("invoiceType")) ? "01" : "02");
        bill.put("lzkprq", blue.getString("issueTime"));
        bill.put("lrrq", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        bill.put("ykjhzfpbz", "N");
        RED_CONFIRMS.put(bill.getString("uuid"), bill);
        return success(bill);
    }

    /**
     * Confirms (qrlx Y: 04) or refuses (N: 05 or 06) a waiting bill as the party that did not enter
     * it, or revokes (C: 08, or 09 once confirmed and not yet issued on) it as the party that did.
     */
    private static JSONObject changeRedConfirm(String taxNo, JSONObject body) {
        JSONObject bill = RED_CONFIRMS.get(body.getString("uuid"));
        if (bill == null) {
            return fail("红字确认单" + body.getString("uuid") + "不存在");
        }
        String status = bill.getString("hzqrxxztDm");
        boolean bySeller = taxNo.equalsIgnoreCase(bill.getString("xsfnsrsbh"));
        boolean byEnteringParty = bySeller == "0".equals(bill.getString("lrfsf"));
        String qrlx = body.getString("qrlx");
        String next = null;
        if (!"C".equals(qrlx) && !byEnteringParty && "02,03".contains(status)) {
            next = "Y".equals(qrlx) ? "04" : "02".equals(status) ? "05" : "06";
        } else if ("C".equals(qrlx) && byEnteringParty && "02,03".contains(status)) {
            next = "08";
        } else if ("C".equals(qrlx) && "04".equals(status) && "N".equals(bill.getString("ykjhzfpbz"))) {
            next = "09";
        }
        if (next == null) {
            return fail("红字确认单" + bill.getString("hzfpxxqrdbh") + "状态为" + status + "，不能" + ("C".equals(qrlx) ? "撤销" : "确认或拒绝"));
        }
        bill.put("hzqrxxztDm", next);
        bill.put("qrrq", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return success(bill);
    }

    private static JSONObject findRedConfirm(String number) {
        for (JSONObject bill : RED_CONFIRMS.values()) {
            if (bill.getString("hzfpxxqrdbh").equals(number)) {
                return bill;
            }
        }
        return null;
    }

    private static JSONObject findByNumber(String taxNo, String invoiceNo) {
        for (JSONObject invoice : ISSUED.getOrDefault(taxNo, new ArrayList<>())) {
            if (invoice.getString("invoiceNo").equals(invoiceNo)) {
                return invoice;
            }
        }
        return null;
    }

    private static JSONObject find(String taxNo, String orderNo) {
        for (JSONObject invoice : ISSUED.getOrDefault(taxNo, new ArrayList<>())) {
            if (invoice.getString("orderNo").equals(orderNo)) {
                return invoice;
            }
        }
        return null;
    }

    private static JSONObject success(JSONObject data) {
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        reply.put("errorCode", "0");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(String description) {
        JSONObject reply = new JSONObject();
        reply.put("success", false);
        reply.put("errorCode", "1");
        reply.put("description", description);
        return reply;
    }
}
