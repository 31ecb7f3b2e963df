/*
 * Defines the result codes for e-invoice issuing and red-flush requests. Each constant pairs a
 * string code with a bridge that holds a default Chinese message and its resource key. Callers
 * read the code with getCode and the text with getMsg.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

import kd.imc.bdm.common.constant.MultiLangEnumBridge;

public enum EInvoiceErrCodeEnum {

    /**
     * 成功
     */
    OK("0", new MultiLangEnumBridge("成功","EInvoiceErrCodeEnum_0", "imc-sim-webapi")),

    /**
     * ERROR uses a negative code, set apart from the 0 success code and the five-digit validation
     * codes, and it passes an empty default message.
     */
    ERROR("-10001", new MultiLangEnumBridge("","EInvoiceErrCodeEnum_21", "imc-sim-webapi")),


    /**
     * 10201 rejects a line whose discount amount is larger than the line amount.
     */
    AllE_10201("10201", new MultiLangEnumBridge("折扣金额大于明细金额","EInvoiceErrCodeEnum_1", "imc-sim-webapi")),

    /**
     * 全电校验规则
     */
    AllE_RED_20019("20019", new MultiLangEnumBridge("超过可红冲限额","EInvoiceErrCodeEnum_2", "imc-sim-webapi")),

    /**
     * Codes 20020 to 20022 check that a line's unit price, quantity and amount agree. A set price
     * needs a non-zero quantity, a set quantity needs a non-zero price, and quantity times price
     * must equal the amount.
     */
    AllE_RED_20020("20020", new MultiLangEnumBridge("单价不为空时，数量不能为0","EInvoiceErrCodeEnum_3", "imc-sim-webapi")),

    AllE_RED_20021("20021", new MultiLangEnumBridge("数量不为空时，单价不能为0","EInvoiceErrCodeEnum_4", "imc-sim-webapi")),

    AllE_RED_20022("20022", new MultiLangEnumBridge("数量乘以单价与金额不一致","EInvoiceErrCodeEnum_5", "imc-sim-webapi")),

    AllE_RED_20023("20023", new MultiLangEnumBridge("未找到可匹配的蓝票明细","EInvoiceErrCodeEnum_6", "imc-sim-webapi")),

    AllE_RED_20024("20024", new MultiLangEnumBridge("红冲税率不能为空","EInvoiceErrCodeEnum_7", "imc-sim-webapi")),

    /**
     * 20025 is raised when the blue invoice has nothing left to reverse. 20027 is raised when a
     * line reverses more than the original line amount.
     */
    AllE_RED_20025("20025", new MultiLangEnumBridge("剩余可红冲金额为0，不可红冲","EInvoiceErrCodeEnum_8", "imc-sim-webapi")),

    AllE_RED_20026("20026", new MultiLangEnumBridge("蓝票不存在，不可红冲","EInvoiceErrCodeEnum_9", "imc-sim-webapi")),

    AllE_RED_20027("20027", new MultiLangEnumBridge("明细红冲金额大于原蓝票明细金额，不可红冲","EInvoiceErrCodeEnum_10", "imc-sim-webapi")),

    AllE_RED_20028("20028", new MultiLangEnumBridge("红冲销方税号与蓝票销方税号不一致","EInvoiceErrCodeEnum_11", "imc-sim-webapi")),

    AllE_RED_20029("20029", new MultiLangEnumBridge("原蓝票是专票，无法红冲数电普票","EInvoiceErrCodeEnum_12", "imc-sim-webapi")),

    AllE_RED_20030("20030", new MultiLangEnumBridge("原蓝票是普票，无法红冲数电专票","EInvoiceErrCodeEnum_13", "imc-sim-webapi")),

    AllE_RED_20031("20031", new MultiLangEnumBridge("合计金额与明细累加金额不一致","EInvoiceErrCodeEnum_14", "imc-sim-webapi")),

    AllE_RED_20032("20032", new MultiLangEnumBridge("红冲金额不能为0","EInvoiceErrCodeEnum_15", "imc-sim-webapi")),

    AllE_RED_20033("20033", new MultiLangEnumBridge("蓝票不存在，从税局查询同步蓝票失败","EInvoiceErrCodeEnum_16", "imc-sim-webapi")),

    /**
     * Codes 20034 to 20036 require red lines to carry an amount, quantity and tax that are zero or
     * negative.
     */
    AllE_RED_20034("20034", new MultiLangEnumBridge("红票明细金额不能大于0","EInvoiceErrCodeEnum_17", "imc-sim-webapi")),

    AllE_RED_20035("20035", new MultiLangEnumBridge("红票明细数量不能大于0","EInvoiceErrCodeEnum_18", "imc-sim-webapi")),

    AllE_RED_20036("20036", new MultiLangEnumBridge("红票明细税额不能大于0","EInvoiceErrCodeEnum_19", "imc-sim-webapi")),

    AllE_RED_20037("20037", new MultiLangEnumBridge("该蓝票已被红冲，请检查数据","EInvoiceErrCodeEnum_20", "imc-sim-webapi")),;

    /**
     * The code is a string, so compare it with equals, not numerically. For example, "0" means
     * success.
     */
    private String code;

    /**
     * Every constant passes a non-null bridge, which getMsg dereferences without a check.
     */
    private MultiLangEnumBridge bridge = null;

    EInvoiceErrCodeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;

    }

    public String getCode() {
        return code;
    }

    /**
     * Calls loadKDString on every invocation instead of caching, so the text is built when read,
     * not when the enum loads.
     */
    public String getMsg() {
        return bridge.loadKDString();
    }
}
