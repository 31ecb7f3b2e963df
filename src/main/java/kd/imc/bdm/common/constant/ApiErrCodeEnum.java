/*
 * Result codes of the open-API services: each constant pairs the code returned to the caller with
 * a default Chinese message. Callers read the code with getCode and the text with getMsg.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

public enum ApiErrCodeEnum {

    /**
     * Codes 0 and 1 are the general success and failure answers, and 9999 is for an error no other
     * constant names; codes are strings, so a caller matching "0" must compare with equals, not as
     * a number.
     */
    OK("0", "成功"),
    ERROR("1", "处理失败"),
    UNKNOWN_ERR("9999", "未知错误"),

    /**
     * The 10xx codes refuse a request as a whole: bad or too many parameters, an invalid quantity
     * or price, or a bill another request is still handling (1005), whose message asks the caller
     * to try again later.
     */
    ILLEGAL_PARAM("1001", "请求参数不合法"),
    PARAM_OVER_LIMIT("1002", "请求参数超过数量限制"),
    NUMBER_ERR("1003", "数量不合法"),
    PRICE_ERR("1004", "单价不合法"),
    BILL_HANDLER_ING("1005", "单据正在处理中，请稍后再试"),

    /**
     * The 11xx codes report checks on the seller and buyer, the detail lines, tax rates and tax
     * codes, amount and tax limits, the issuing device and settings, and the blue invoice a red
     * one refers to (1119 to 1128).
     */
    NON_SELLER_INFO("1101", "销方信息不能为空"),
    ILLEGAL_SELlER_INFO("1102", "销方信息不合法"),
    NON_BUYER_INFO("1103", "购方信息不能为空"),
    ILLEGAL_BUYER_INFO("1104", "购方信息不合法"),
    NON_DETAIL_LINE("1105", "明细行不能为空"),
    EMPTY_DETAIL_LINE("1106", "明细行为空"),
    ILLEGAL_DETAIL_LINE("1107", "明细行不合法"),
    DETAIL_LINE_OVER_LIMITER("1108", "明细行数超过限制"),
    LINE_PROPERTY_ERROR("1109", "行性质不合法"),
    ILLEGAL_TAX_RATE("1110", "税率不合法"),
    ILLEGAL_PRIVILEGE_CONTENT("1111", "优惠政策内容不合法"),
    NOT_FIND_TAX_CODE("1112", "未找到税收分类编码"),
    AMOUNT_OVER_LIMIT("1113", "金额超过限额"),
    TAX_AMOUNT_OVER_LIMIT("1114", "税额超过误差范围"),
    TAX_DIS_AMOUNT_OVER_LIMIT("1115", "折扣税额超过误差范围"),
    NON_DEVICE("1116", "未找到开票设备"),
    INV_STOCK_NON_DEVICE("1117", "发票库存未找到开票设备"),
    NON_INVOICE_SETTING_INFO("1118", "未找到开票设置信息"),
    NON_INV_CODE_NUM("1119", "发票代码或号码不能为空"),
    NOT_FIND_BY_NUM_CODE("1120", "根据发票代码号码未找到发票"),
    NOT_FIND_INV_BY_SELLER_TAX_NO("1121", "根据销方税号未找到发票"),
    NON_APPLYER_TAX_NO("1122", "申请方税号不能为空"),
    NON_APPLY_SERIAL_NO("1123", "申请流水号不能为空"),
    OVER_CANRED_AMOUNT("1124", "红冲金额超过可红冲金额"),
    BLUE_INVOICE_AMOUNT_ERROR("1125", "蓝字发票金额不正确"),
    BLUE_INVOICE_TAX_ERROR("1126", "蓝字发票税额不正确"),
    RED_INVOICE_AMOUNT_ERROR("1127", "红字发票金额不正确"),
    RED_INVOICE_TAX_ERROR("1128", "红字发票税额不正确"),

    /**
     * Each 12xx code names one field of an issue request that failed its check: seller and buyer
     * fields first, then invoice type and property, people, contact, device, original-invoice
     * references, goods lines and the discount-line order rules (1245, 1246), ending with a
     * repeated order number and a missing or disabled device.
     */
    INVOICE_OPEN_SELLERTAXPAYERID("1201", "销方税号不合法"),
    INVOICE_OPEN_SELLERNAME("1202", "销方名称不合法"),
    INVOICE_OPEN_SELLERADDRESS("1203", "销方地址电话不合法"),
    INVOICE_OPEN_SELLERBANK("1204", "销方银行账号不合法"),
    INVOICE_OPEN_BUYERTAXPAYERID("1205", "购方税号不合法"),
    INVOICE_OPEN_BUYERNAME("1206", "购方名称不能为空"),
    INVOICE_OPEN_BUYERNAMELEN("1207", "购方名称长度超过限制"),
    INVOICE_OPEN_BUYERADDRESS("1208", "购方地址电话不合法"),
    INVOICE_OPEN_BUYERBANK("1209", "购方银行账号不合法"),
    INVOICE_OPEN_BUYERPROPERTY("1210", "购方类型不合法"),
    INVOICE_OPEN_INVOICETYPE("1211", "发票种类不合法"),
    INVOICE_OPEN_INVOICETYPEBUYER("1212", "该发票种类的购方信息不完整"),
    INVOICE_OPEN_INVOICEPROPERTY("1213", "发票性质不合法"),
    INVOICE_OPEN_INCLUDETAXFLAG("1214", "含税标志不合法"),
    INVOICE_OPEN_DRAWER("1215", "开票人不合法"),
    INVOICE_OPEN_PAYEE("1216", "收款人不合法"),
    INVOICE_OPEN_REVIEWER("1217", "复核人不合法"),
    INVOICE_OPEN_EMAIL("1218", "邮箱不合法"),
    INVOICE_OPEN_PHONE("1219", "手机号不合法"),
    INVOICE_OPEN_EMAIL_OR_PHONE_NEW("1220", "邮箱或手机号不合法"),
    INVOICE_OPEN_DEVLEN("1221", "设备编号长度不合法"),
    INVOICE_OPEN_DEVSNOTFOND("1222", "未找到设备"),
    INVOICE_OPEN_EQINFONOTFOND("1223", "未找到开票设备信息"),
    INVOICE_OPEN_EP_INFO_NAME_ERROR("1224", "企业名称与销方名称不一致"),
    INVOICE_OPEN_ILLEGAL_ORG_CODE("1225", "组织编码不合法"),
    INVOICE_OPEN_ONLYONE("1226", "只能传入一条数据"),
    INVOICE_OPEN_VOLUME_INVOICE("1227", "卷票信息不合法"),
    INVOICE_OPEN_ORIGINALINVOICECODE("1228", "原发票代码或号码不合法"),
    INVOICE_OPEN_ORIGINALINVOICETYPE("1229", "原发票种类不合法"),
    INVOICE_OPEN_REDINFOBILLNO("1230", "红字信息表编号不合法"),
    INVOICE_OPEN_REVENUECODE("1231", "税收分类编码不合法"),
    INVOICE_OPEN_GOODID("1232", "商品编码不合法"),
    INVOICE_OPEN_GOODCODES("1233", "商品编码与税收分类编码不匹配"),
    INVOICE_OPEN_GOODCODEANDNAME("1234", "商品名称或编码不合法"),
    INVOICE_OPEN_GOODNAMEISGBK("1235", "商品名称含有非GBK字符"),
    INVOICE_OPEN_GOODRATE("1236", "商品税率不合法"),
    INVOICE_OPEN_GOODTAXAMOUNT("1237", "商品税额不合法"),
    INVOICE_OPEN_GOODDISRATE("1238", "折扣行税率与被折扣行不一致"),
    INVOICE_OPEN_GOODUNIT("1239", "计量单位不合法"),
    INVOICE_OPEN_SPECIFICATION("1240", "规格型号不合法"),
    INVOICE_OPEN_AMOUNT_NUM_PRICE("1241", "金额、数量与单价不匹配"),
    INVOICE_OPEN_LINEPROPERTYRED("1242", "红字发票行性质不合法"),
    INVOICE_OPEN_LINEPROPERTYRED_PRICE("1243", "红字发票单价不合法"),
    INVOICE_OPEN_LINEPROPERTYRED_QUANTITY("1244", "红字发票数量不合法"),
    INVOICE_OPEN_LINE_ERROR1("1245", "折扣行不能为第一行"),
    INVOICE_OPEN_LINE_ERROR2("1246", "折扣行前一行必须为被折扣行"),
    INVOICE_OPEN_PRIVILEGEFLAGY("1247", "享受优惠政策时优惠政策内容不能为空"),
    INVOICE_OPEN_PRIVILEGEFLAGN("1248", "不享受优惠政策时优惠政策内容必须为空"),
    INVOICE_ORDERNO_REPEAT("1249", "订单号重复"),
    /**
     * Several texts repeat across codes: 1116, 1250 and 1324 all say no issuing device was found,
     * so callers tell these cases apart by code, not by message.
     */
    INVOICE_DEV_NOTFIND("1250", "未找到开票设备"),
    INVOICE_DEV_DISABLE("1251", "开票设备已禁用"),

    /**
     * The 13xx codes belong to querying (1301, 1302), cancelling invoices (1311 to 1314) and
     * finding a bill by number and seller tax number (1321 to 1324).
     */
    INVOICE_QUERY_NO_TAXPAYERID("1301", "查询的销方税号不能为空"),
    INVOICE_QUERY_ERROR_DATEFORMAT("1302", "日期格式不正确"),
    INVOICE_CANCEL_NO_INVOICECODE("1311", "发票代码不能为空"),
    INVOICE_CANCEL_NO_INVOICENUMBER("1312", "发票号码不能为空"),
    INVOICE_CANCEL_NO_INVOICE("1313", "未找到要作废的发票"),
    INVOICE_CANCEL_NO_CANCELER("1314", "作废人或作废原因不合法"),
    FIND_ORDER_NO("1321", "单据编号不能为空"),
    FIND_ORDER_TAXNO("1322", "销方税号不合法"),
    FIND_ORDER_NOORG("1323", "未找到销方税号对应的组织"),
    FIND_EQINFO_NOTFINDEQ("1324", "未找到开票设备"),

    /**
     * The 140x codes answer a bill push: empty bills or details, a batch or detail count above the
     * limit, and bills, lines or fields that fail their checks.
     */
    BILL_PUSH_NO_DATA("1401", "推送的单据数据为空"),
    BILL_PUSH_NO_ITEM_DATA("1402", "推送的单据明细为空"),
    BILL_PUSH_EXCEED_BATCH_LIMIT("1403", "推送的单据数量超过批量限制"),
    BILL_PUSH_DETAIL_LIMIT("1404", "推送的单据明细数量超过限制"),
    BILL_PUSH_BILL_ERROR("1405", "推送的单据数据不合法"),
    BILL_PUSH_ITEM_ERROR("1406", "推送的单据明细不合法"),
    BILL_PUSH_TAXPAYERID_ERROR("1407", "销方税号不能为空"),
    BILL_PUSH_REMARK_OVER("1408", "备注长度超过限制"),
    BILL_PUSH_IS_AUTO("1409", "自动开票标志不合法"),
    /**
     * 1500 is the success answer of a withdrawal although it sits among the 150x failures, so a
     * successful withdrawal is not reported as code 0.
     */
    BILL_WITHDRAW_OK("1500", "撤回成功"),
    BILL_WITHDRAW_ILLEGAL_PARAM("1501", "撤回请求参数不合法"),
    BILL_WITHDRAW_SYSTEMSOURCE_NULL("1502", "来源系统不能为空"),
    BILL_WITHDRAW_ILLEGAL_TAX_NO("1503", "销方税号不合法"),
    BILL_WITHDRAW_NON_EPINFO("1504", "未找到企业信息"),
    BILL_WITHDRAW_NON_BILL_NO("1505", "单据编号不能为空"),
    BILL_WITHDRAW_LIMIT("1506", "撤回单据数量超过限制"),
    BILL_WITHDRAW_NON_BILL("1507", "单据不存在"),
    BILL_WITHDRAW_IRREVOCABLE("1508", "单据不可撤回"),

    /**
     * The 16xx codes belong to scan-to-invoice.
     */
    QR_CHECK_ERROR("1601", "扫码开票校验不通过"),
    QR_DATE_ISNULL("1602", "扫码开票数据为空"),
    QR_ORDER_CANCAL("1603", "订单已取消"),
    QR_SYSTEMERROR("1604", "扫码开票系统异常"),

    /**
     * The 170x codes belong to red-confirmation bills (missing bill, wrong enterer identity, a
     * state that forbids revoking, a failed revoke) and the 171x codes to downloading red
     * information tables.
     */
    REDCONFIRMBILL_EMPTY_ERROR("1701", "红字确认单不存在"),
    REDCONFIRMBILL_ENTERIDENTITY_ERROR("1702", "录入方身份不合法"),
    REDCONFIRMBILL_REVOKE_RULE_ERROR("1703", "红字确认单当前状态不允许撤销"),
    REDCONFIRMBILL_REVOKE_FAIL("1704", "红字确认单撤销失败"),
    REDINFOBILLDOWNLOAD_ERR_TAXPAYERID("1711", "红字信息表下载的税号不合法"),
    REDINFOBILLDOWNLOAD_NO_DEVICE("1712", "红字信息表下载未找到设备"),
    REDINFOBILLDOWNLOAD_NO_INVOICETYPE("1713", "红字信息表下载的发票种类不能为空"),
    REDINFOBILLDOWNLOAD_NO_SUPPORT_INVOICETYPE("1714", "红字信息表下载不支持该发票种类"),
    REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT("1715", "红字信息表下载的日期格式不正确"),

    /**
     * The 18xx codes belong to issuing vehicle invoices.
     */
    VEHICLE_INVOICE_OPEN_PARAM_ERROR("1801", "机动车发票开具参数不合法"),
    VEHICLE_INVOICE_OPEN_ERROR("1802", "机动车发票开具失败"),

    /**
     * The 19xx codes belong to all-electronic invoices: serial number, seller and buyer data, the
     * construction and real-estate blocks, detail amounts, rates and tax codes, and blue-invoice
     * totals.
     */
    ALLE_ORDER_NO_NULL("1901", "全电发票流水号不能为空"),
    ALLE_SERIALNO_EXIST("1902", "全电发票流水号已存在"),
    ALLE_SELLER_TAX_NOT_FOUND("1903", "未找到全电销方税号"),
    ALLE_SELLER_BANK_ACCOUNT_NULL("1904", "销方银行账号不能为空"),
    ALLE_BUYER_TAXNO_NULL("1905", "购方税号不能为空"),
    ALLE_DRAWER_NULL("1906", "开票人不能为空"),
    ALLE_INVOICE_TYPE_ERROR("1907", "全电发票种类不合法"),
    ALLE_BUILD_NULL("1908", "建筑服务信息不能为空"),
    ALLE_BUILD_INFO_NULL("1909", "建筑服务信息不完整"),
    ALLE_ESTATE_SALE_NULL("1910", "不动产销售信息不能为空"),
    ALLE_ESTATE_LEASE_NULL("1911", "不动产租赁信息不能为空"),
    ALLE_ITEM_AMOUNT_ZERO("1912", "明细金额不能为零"),
    ALLE_ITEM_GOODS_CODE_NOT_FOUND("1913", "未找到商品编码"),
    ALLE_ITEM_TAXRATE_NULL("1914", "明细税率不能为空"),
    ALLE_ITEM_TAXRATE_FORMAT_ERROR("1915", "明细税率格式不正确"),
    ALLE_ITEM_TAXRATE_CODE_NULL("1916", "税收分类编码不能为空"),
    ALLE_ITEM_TAXRATE_CODE_NOT_FOUND("1917", "未找到税收分类编码"),
    AllE_BLUE_INVOICE_ISSUE_TYPE_ERROR("1918", "蓝字发票开具类型不合法"),
    AllE_BLUE_TOTAL_AMOUNT_ERROR("1919", "蓝字发票合计金额不正确"),
    AllE_BLUE_TOTAL_TAX_ERROR("1920", "蓝字发票合计税额不正确");

    /**
     * Each constant has its own code; it is also the suffix of the resource key getMsg looks its
     * text up under.
     */
    private final String code;
    /**
     * Not returned directly: getMsg passes it to the resource lookup as the default text.
     */
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Returns the raw code, never localised, so callers can match it whatever the user's language.
     */
    public String getCode() {
        return code;
    }

    /**
     * Looks the text up in the imc-bdm-common resources under "ApiErrCodeEnum_" plus the code, for
     * example ApiErrCodeEnum_1001 for ILLEGAL_PARAM, with msg as the default; changing a code
     * therefore also changes the key its translations are filed under.
     */
    public String getMsg() {
        return ResManager.loadKDString(msg, "ApiErrCodeEnum_" + code, "imc-bdm-common");
    }
}
