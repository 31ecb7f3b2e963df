/*
 * Accepts a JSON batch of blue invoice references through the open API and turns each one into a
 * pending red (reversing) invoice that is queued for issuing. Each entry is checked in turn: code
 * and number present, record found, status, info bill number for special types, non-negative
 * amount, not partly reversed, and device not disabled. The first failure returns an error for the
 * whole batch. Entries that pass are converted, given a red reason and an optional info code, and
 * collected, then the list is saved in one transaction and pushed to the message queue.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.collections.CollectionUtils;

public class QuickRedInvoiceServiceImpl implements OpenApiService {

	private static final Log log = LogFactory.getLog(QuickRedInvoiceServiceImpl.class);

	/**
	 * Returns a failure ApiResult on the first bad entry, or a failure carrying the exception
	 * message if saving or queuing throws, and success otherwise. An entry whose converted red
	 * record is not in the none issue status is skipped without error, so a batch where every
	 * entry is skipped still saves an empty list and reports success.
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {
		if (null == requestVo) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("\u6570\u636e\u4f20\u5165\u4e3a\u7a7a",
							"QuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
		}
		// The data is expected to be a JSON array of InvoiceVo; a null result or an empty array is
		// caught by the isEmpty check below, which treats null as empty.
		List<InvoiceVo> invoiceVoList = JSON.parseArray(requestVo.getData(), InvoiceVo.class);
		if (log.isInfoEnabled()) {
			log.info(String.format("api\u63a5\u53e3\u7ea2\u51b2 requestData\uff1a%s", JSON.toJSONString(invoiceVoList)));
		}
		if (CollectionUtils.isEmpty(invoiceVoList)) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("\u6570\u636e\u4f20\u5165\u4e3a\u7a7a",
							"QuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
		}
		// Batch size is bounded by the configured dispose limit; the failure message reports both
		// that limit and the received count.
		if (!ApiConfig.checkDisposeLimit(invoiceVoList.size())) {
			return ResponseVo
					.fail(ApiErrCodeEnum.ERROR.getCode(),
							String.format(
									ResManager.loadKDString(
											"\u6570\u636e\u4f20\u5165\u8d85\u8fc7\u6700\u5927\u5904\u7406\u6570\uff08%1$s\uff09\uff0c\u5f53\u524d\u4f20\u5165\u6570\uff1a%2$s",
											"QuickRedInvoiceServiceImpl_20", "imc-sim-webapi", new Object[0]),
									ApiConfig.getDisposeLimit(), invoiceVoList.size()));
		}
		// Holds red records only; nothing is persisted until the loop finishes, so any early
		// return inside the loop leaves the database untouched.
		ArrayList<DynamicObject> redList = new ArrayList<>();
		for (InvoiceVo invoiceVo : invoiceVoList) {
			if (StringUtils.isEmpty(invoiceVo.getInvoiceCode())) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("\u539f\u84dd\u7968\u4ee3\u7801\u4e0d\u80fd\u4e3a\u7a7a",
								"QuickRedInvoiceServiceImpl_3", "imc-sim-webapi", new Object[0]));
			}
			if (StringUtils.isEmpty(invoiceVo.getInvoiceNum())) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("\u539f\u84dd\u7968\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a",
								"QuickRedInvoiceServiceImpl_4", "imc-sim-webapi", new Object[0]));
			}
			QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceVo.getInvoiceCode(),
					invoiceVo.getInvoiceNum());
			// Only the listed fields are loaded here, which is enough for the status and amount
			// checks that follow.
			DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
					"id,invoicestatus,invoicetype,invoiceamount,remainredamount,invoicecode,invoiceno",
					qFilter.toArray());

			if (invoiceObj == null) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("\u539f\u84dd\u7968\u4e0d\u5b58\u5728",
								"QuickRedInvoiceServiceImpl_5", "imc-sim-webapi", new Object[0]));
			}
			// Status "3" gets its own message ahead of the general rule below, which lets only
			// status "0" through.
			if ("3".equals(invoiceObj.get("invoicestatus"))) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("\u84dd\u7968\u5df2\u7ea2\u51b2",
								"QuickRedInvoiceServiceImpl_6", "imc-sim-webapi", new Object[0]));
			}
			if (!"0".equals(invoiceObj.get("invoicestatus"))) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("\u53ea\u80fd\u7ea2\u51b2\u5df2\u5f00\u5177\u7684\u53d1\u7968",
								"QuickRedInvoiceServiceImpl_7", "imc-sim-webapi", new Object[0]));
			}
			// Either special invoice type must carry a red info bill number; blank values,
			// including whitespace-only ones, fail.
			if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceObj.get("invoicetype"))
					|| InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceObj.get("invoicetype"))) {
				if (StringUtils.isBlank(invoiceVo.getRedInfoBillNo())) {
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
							ResManager.loadKDString(
									"\u5feb\u901f\u7ea2\u51b2\u4e13\u7528\u53d1\u7968\uff0c\u9700\u8981\u6307\u5b9a\u88ab\u7ea2\u51b2\u84dd\u7968\u7684\u7ea2\u5b57\u4fe1\u606f\u8868\u7f16\u53f7",
									"QuickRedInvoiceServiceImpl_8", "imc-sim-webapi", new Object[0]));
				}
			}
			if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						String.format(
								ResManager.loadKDString(
										"\u53d1\u7968\u4ee3\u7801%1$s\uff0c\u53f7\u7801%2$s\u4e0d\u662f\u666e\u901a\u84dd\u7968\uff0c\u4e0d\u80fd\u7ea2\u51b2",
										"QuickRedInvoiceServiceImpl_14", "imc-sim-webapi", new Object[0]),
								invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
			}
			// compareTo ignores scale, so an amount of 100.00 with a remaining amount of 100
			// passes, while a remaining amount of 40.00 fails because part of the invoice has
			// already been reversed.
			if (invoiceObj.getBigDecimal("invoiceamount")
					.compareTo(invoiceObj.getBigDecimal("remainredamount")) != 0) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						String.format(
								ResManager.loadKDString(
										"\u53d1\u7968\u4ee3\u7801%1$s\uff0c\u53f7\u7801%2$s\u5df2\u7ecf\u90e8\u5206\u7ea2\u51b2\u8fc7\uff0c\u63a5\u53e3\u5f00\u5177\u4e0d\u80fd\u8fdb\u884c\u7ea2\u51b2",
										"QuickRedInvoiceServiceImpl_21", "imc-sim-webapi", new Object[0]),
								invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
			}
			/**
			 * 禁用设备 不允许红冲开具 红冲的时候 其他的也不能红冲
			 */
			invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceObj.getPkValue(), "sim_vatinvoice");
			// The full reload is what supplies salertaxno and jqbh, which the earlier field list
			// does not include.
			if (EquipmentHelper.isDisableJQBH(invoiceObj.getString("salertaxno"), invoiceObj.getString("jqbh"))) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						String.format(ResManager.loadKDString(
								"\u53d1\u7968\u4ee3\u7801%1$s\uff0c\u53f7\u7801%2$s\u7684\u8bbe\u5907\u5df2\u7ecf\u88ab\u7981\u7528\uff0c\u63a5\u53e3\u5f00\u5177\u4e0d\u80fd\u8fdb\u884c\u7ea2\u51b2",
								"QuickRedInvoiceServiceImpl_22", "imc-sim-webapi", new Object[0]),
								invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
			}
			DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(invoiceObj);
			// Red records not in the none issue status are left out of the list silently rather
			// than failing the batch.
			if (!IssueStatusEnum.none.getCode().equals(redDynamicObject.getString("issuestatus"))) {
				continue;
			}
			// A missing reason code, or one not among the RedReasonEnum codes, falls back to "2".
			if (!StringUtils.isEmpty(invoiceVo.getRedReason())
					&& RedReasonEnum.getAllTypeCode().contains(invoiceVo.getRedReason())) {
				redDynamicObject.set("redreason", invoiceVo.getRedReason());
			} else {
				redDynamicObject.set("redreason", "2");
			}
			// infocode is set before the remark is generated, so the remark is built from a record
			// that already carries the info bill number.
			if (!StringUtils.isBlank(invoiceVo.getRedInfoBillNo())) {
				redDynamicObject.set("infocode", invoiceVo.getRedInfoBillNo());
				redDynamicObject.set("remark", RemarkTemplateHelper.generateRedInfoRemark(redDynamicObject));
			}
			// A record with no order number is treated as new: it gets the caller's system code
			// and a bill number of the form API_RED_<batch number>_0001, with the same suffix for
			// every entry.
			if (StringUtils.isEmpty(redDynamicObject.getString("orderno"))) {
				redDynamicObject.set("systemsource", requestVo.getBusinessSystemCode());
				redDynamicObject.set("billno", "API_RED_" + UUID.getBatchNumber() + "_" + "0001");
				redList.add(redDynamicObject);
			} else {
				// An existing red record that already has an invoice number makes the whole
				// request fail.
				if (!StringUtils.isEmpty(redDynamicObject.getString("invoiceno"))) {
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
							String.format(
									ResManager.loadKDString("\u53d1\u7968\u4ee3\u7801%1$s\uff0c\u53f7\u7801%2$s\u5df2\u7ea2\u51b2",
											"QuickRedInvoiceServiceImpl_23", "imc-sim-webapi", new Object[0]),
									invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
				}
				redList.add(redDynamicObject);
			}
		}
		// Saving runs inside TX.required; a save exception marks the transaction for rollback and
		// returns before the handle closes.
		try (TXHandle txHandle = TX.required()) {
			try {
				ImcSaveServiceHelper.save(redList);
			} catch (Exception ex) {
				txHandle.markRollback();
				log.error("api\u63a5\u53e3\u7ea2\u51b2 \u4fdd\u5b58\u5f85\u5f00\u5f02\u5e38", ex);
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ex.getMessage());
			}
		}
		// Queuing happens after the transaction block has closed, so if submitInvoice2MQ throws,
		// the saved records remain while the caller receives a failure.
		try {
			log.info("api\u63a5\u53e3\u7ea2\u51b2\uff0cwaitInvoiceList " + redList.size());
			IssueInvoiceMqHelper.submitInvoice2MQ(redList.toArray(new DynamicObject[] {}));
		} catch (Exception ec) {
			log.error("api\u63a5\u53e3\u7ea2\u51b2\u63a8\u5165mq\u5f02\u5e38", ec);
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ec.getMessage());
		}
		return ResponseVo.success(ResManager.loadKDString("\u63d0\u4ea4\u7ea2\u51b2\u6210\u529f",
				"QuickRedInvoiceServiceImpl_13", "imc-sim-webapi", new Object[0]));
	}

}
