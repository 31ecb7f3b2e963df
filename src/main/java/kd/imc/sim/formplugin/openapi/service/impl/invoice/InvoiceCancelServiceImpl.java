/*
 * Handles an invoice-cancel request. It checks the request fields, loads the invoice by code and
 * number, and refuses the cancel if the invoice's device is disabled. It then delegates the cancel
 * to InvoiceCancelHelper, reloads the invoice and returns selected fields as a JSON string. Each
 * failed check maps to an ApiErrCodeEnum code, and a MsgException from the helper keeps its own
 * code and message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.vo.openapi.InvoiceCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 发票作废接口
 **/
public class InvoiceCancelServiceImpl implements OpenApiService {

	private static final Log LOG = LogFactory.getLog(InvoiceCancelServiceImpl.class);

	@Override
	public ApiResult processer(RequestVo requestVo) {
		InvoiceCancelVo invoiceCancelVo;
		try {
			invoiceCancelVo = JSON.parseObject(requestVo.getData(), InvoiceCancelVo.class);
		} catch (Exception e) {
			LOG.error("传入参数不合法", e);
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "InvoiceCancelServiceImpl_13", "imc-sim-webapi", new Object[0]));
		}
		// Parsing can succeed yet yield no object, so this null case gets the same message as a
		// parse failure.
		if (null == invoiceCancelVo) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "InvoiceCancelServiceImpl_13", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(invoiceCancelVo.getInvoiceCode())) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), ResManager.loadKDString("发票代码未传入值", "InvoiceCancelServiceImpl_14", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(invoiceCancelVo.getInvoiceNumber())) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(), ResManager.loadKDString("发票号码未传入值", "InvoiceCancelServiceImpl_15", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(invoiceCancelVo.getCanceler())) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), ResManager.loadKDString("发票作废人未传入值", "InvoiceCancelServiceImpl_16", "imc-sim-webapi", new Object[0]));
		}
		// The GBK encoding check runs before the length check, so the byte length is only measured
		// for text that GBK can encode.
		if (!GBKUtils.checkValidGbk(invoiceCancelVo.getCanceler())) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]包含非GBK编码字符", "InvoiceCancelServiceImpl_17", "imc-sim-webapi", new Object[0]), invoiceCancelVo.getCanceler()));
		}
		// The length is counted in GBK bytes. Five Chinese characters at two bytes each already
		// reach the 10-byte limit.
		if (GBKUtils.getGBKLength(invoiceCancelVo.getCanceler())>10) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]超过最大字符长度10字节", "InvoiceCancelServiceImpl_18", "imc-sim-webapi", new Object[0]), invoiceCancelVo.getCanceler()));
		}
		// The cancel reason is optional, so it only gets the encoding and length checks and no
		// empty check. Its failures reuse the canceler error code.
		if (!GBKUtils.checkValidGbk(invoiceCancelVo.getAbolishReason())) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]包含非GBK编码字符", "InvoiceCancelServiceImpl_19", "imc-sim-webapi", new Object[0]), invoiceCancelVo.getAbolishReason()));
		}
		// The limit is 40 GBK bytes, which is the 20 two-byte characters named in the message.
		if (GBKUtils.getGBKLength(invoiceCancelVo.getAbolishReason())>40) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]超过最大字符长度20字符", "InvoiceCancelServiceImpl_20", "imc-sim-webapi", new Object[0]), invoiceCancelVo.getAbolishReason()));
		}
		QFilter invoiceCode = new QFilter("invoicecode", "=", invoiceCancelVo.getInvoiceCode());
		QFilter invoiceNo = new QFilter("invoiceno", "=", invoiceCancelVo.getInvoiceNumber());
		// Both filters must match. Code and number together identify the invoice, and a missing
		// row returns INVOICE_CANCEL_NO_INVOICE.
		DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), new QFilter[]{invoiceCode, invoiceNo});
		if (null == invoice) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), String.format(ResManager.loadKDString("无此发票信息[代码:%1$s,号码:%2$s]", "InvoiceCancelServiceImpl_23", "imc-sim-webapi", new Object[0]),  invoiceCancelVo.getInvoiceCode(), invoiceCancelVo.getInvoiceNumber()));
		}
		// The device check uses the seller tax number and the jqbh stored on the invoice, not any
		// value from the request.
		if (EquipmentHelper.isDisableJQBH(invoice.getString("salertaxno"), invoice.getString("jqbh"))) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(), String.format(ResManager.loadKDString("发票[代码:%1$s,号码:%2$s]对应的设备已经被禁用", "InvoiceCancelServiceImpl_25", "imc-sim-webapi", new Object[0]),  invoiceCancelVo.getInvoiceCode(), invoiceCancelVo.getInvoiceNumber()));
		}
		try {
			InvoiceCancelHelper.cancelInvoice(invoice, invoiceCancelVo.getCanceler(), invoiceCancelVo.getAbolishReason());
		} catch (MsgException e) {
			// Only MsgException is turned into a failure response here, so any other exception
			// from the helper propagates to the caller.
			return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
		}
		// 重新加载，获取最新数据
		invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
		// The response maps stored fields to camelCase keys and is sent as a JSON string, not as
		// an object.
		JSONObject returnData = new JSONObject();
		returnData.put("invoiceStatus", invoice.get("invoicestatus"));
		returnData.put("invalidDate", invoice.get("invaliddate"));
		returnData.put("invalidEr", invoice.get("invalider"));
		returnData.put("invoiceCode", invoice.get("invoicecode"));
		returnData.put("invoiceNo", invoice.get("invoiceno"));
		returnData.put("billNo", invoice.get("billno"));
		return ResponseVo.success(returnData.toJSONString());
	}

}
