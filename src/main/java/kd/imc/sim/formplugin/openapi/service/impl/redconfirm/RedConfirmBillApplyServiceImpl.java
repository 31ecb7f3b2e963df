/*
 * Handles an external request to apply for a red confirmation bill against an issued blue invoice.
 * processer parses and validates the JSON payload and uses the order number as a duplicate key: an
 * existing bill with that number is returned or resubmitted instead of creating a new one.
 * Otherwise it loads the blue invoice and chooses between a full and a partial reversal. A full
 * reversal is built by RedConfirmBillHelper.formatRedConfirm. A partial one is copied from the
 * blue invoice; buildPartRedMain rewrites its header, buildPartRedItem matches each requested line
 * to a blue line and recomputes the totals, and the bill is saved. On either path the bill is then
 * submitted, and createReturnJson shapes the success payload.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmApplyRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.PartRedBlueItem;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * @title：对外申请红字确认单 - 申请
 */
public class RedConfirmBillApplyServiceImpl implements OpenApiService {

	/**
	 * Logger for this class; processer writes the incoming payload to it at info level.
	 */
	private static final Log log = LogFactory.getLog(RedConfirmBillApplyServiceImpl.class);

	@Override
	public ApiResult processer(RequestVo requestVo) {
		// Checking the level first means the formatted payload string is not built when info
		// logging is off.
		if (log.isInfoEnabled()) {
			log.info(String.format("业务系统[%s]创建红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
		}
		// 解析JSON对象
		RedConfirmApplyRequestDTO requestDTO = JSONObject.parseObject(requestVo.getData(),
				RedConfirmApplyRequestDTO.class);

		// 单据处理-参数校验
		if (requestDTO == null || StringUtils.isBlank(requestDTO.getInvoiceNo())) {
			// A null DTO and a blank invoice number share this failure; the null check comes first
			// so getInvoiceNo is never called on null.
			return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
					ResManager.loadKDString("原发票号码不能为空", "RedConfirmBillApplyServiceImpl_0", "imc-sim-webapi"));
		}
		// A non-empty serial number overwrites the order number, so when both are sent, every
		// later check and lookup uses the serial number.
		if (!StringUtils.isEmpty(requestDTO.getSerialNo())) {
			requestDTO.setOrderNo(requestDTO.getSerialNo());
		}
		String invoiceCode = requestDTO.getInvoiceCode();
		// Without an invoice code, the number alone must identify the invoice and must be exactly
		// 20 characters long; when a code is given, any length passes here.
		if (StringUtils.isBlank(invoiceCode) && requestDTO.getInvoiceNo().length() != 20) {
			return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
					ResManager.loadKDString("原发票号码错误，长度应为20", "RedConfirmBillApplyServiceImpl_1", "imc-sim-webapi"));

		}
		// 红冲原因
		if (StringUtils.isBlank(requestDTO.getRedReason())) {
			// A missing reason defaults to INVOICE_ERR's bill code, and a supplied reason must
			// equal one of the enum's bill codes. The value stays a bill code until
			// getCodeByBillCode converts it further down.
			requestDTO.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
		} else {
			if (Arrays.stream(RedConfirmBillRedReasonEnum.values())
					.noneMatch(redReason -> redReason.getBillCode().equals(requestDTO.getRedReason()))) {
				return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
						ResManager.loadKDString("红冲原因填写错误", "RedConfirmBillApplyServiceImpl_2", "imc-sim-webapi"));

			}
		}

		if (StringUtils.isBlank(requestDTO.getOrderNo())) {
			return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
					ResManager.loadKDString("流水号不能为空", "RedConfirmBillApplyServiceImpl_3", "imc-sim-webapi"));
		}
		// Example: "A1B2C3D4E5F6G7H8I9J0" passes; a 19-character value, or one containing a hyphen
		// or space, fails.
		if (!Pattern.matches("^[0-9a-zA-Z]{20}$", requestDTO.getOrderNo())) {
			return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
					ResManager.loadKDString("流水号只能包含数字与字母且为20位", "RedConfirmBillApplyServiceImpl_4", "imc-sim-webapi"));
		}

		// 红字确认单判重（流水号判重）
		DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
				String.join(",", "number", "uploadstatus", "govuuid", "confirmstatus"),
				new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray());

		// An existing bill with this order number means the request is a repeat, so no second bill
		// is created.
		if (redConfirmBill != null) {
			// 如果红字确认单已上传，则直接返回
			if ("1".equals(redConfirmBill.getString("uploadstatus"))) {
				return ResponseVo.success(createReturnJson(redConfirmBill));
			}
			// The duplicate lookup loaded only four fields, so the bill is reloaded in full by
			// primary key before it is submitted.
			redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBill.getPkValue(),
					"sim_red_confirm_bill");
			// 未上传则重新提交
			ApiResult result = RedConfirmBillHelper.submit(redConfirmBill);
			// A non-null result from submit is handed straight back to the caller; null lets the
			// success payload be built.
			if (result != null) {
				return result;
			}
			return ResponseVo.success(createReturnJson(redConfirmBill));
		}
		// 流水号在发票中判重
		boolean existsInvoice = QueryServiceHelper.exists("sim_vatinvoice",
				new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray());
		// The order number must also be unused by every invoice, not only by red confirm bills.
		if (existsInvoice) {
			return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
					ResManager.loadKDString("流水号已在发票中存在", "RedConfirmBillApplyServiceImpl_5", "imc-sim-webapi"));

		}

		// 查询原蓝票
		DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
				String.join(",", "invoicestatus", "invoiceamount"),
				InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, requestDTO.getInvoiceNo()).toArray());

		if (blueInvoiceDO == null) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(),
					ResManager.loadKDString("原蓝票不存在！", "RedConfirmBillApplyServiceImpl_6", "imc-sim-webapi"));
		}
		// The first query fetched only two fields; the full reload supplies the items collection
		// and the remainredamount and orgid fields read below.
		blueInvoiceDO = BusinessDataServiceHelper.loadSingle(blueInvoiceDO.getPkValue(),
				"sim_vatinvoice");

		// 创建红字确认单
		DynamicObject redConfirm = null;
		boolean isAllRed = false;

		// A request with no detail lines reverses the whole blue invoice.
		if (requestDTO.getInvoiceDetail() == null || requestDTO.getInvoiceDetail().isEmpty()) {
			isAllRed = true;
		} else {
			BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
			// A zero remaining reversible amount leaves nothing to reverse on the blue invoice.
			if (MathUtils.isZero(limitRed)) {
				return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20025.getCode(),
						EInvoiceErrCodeEnum.AllE_RED_20025.getMsg());
			}

			// 校验红冲金额
			BigDecimal redTotalAmount = ApiRedService.checkRedItems(requestDTO.getInvoiceDetail());

			// The request total is compared by absolute value. Example: remaining 100 and a total
			// of -120 fail, and the message shows 100.00, because setScale(2, 4) rounds half-up to
			// two places.
			if (limitRed.compareTo(redTotalAmount.abs()) < 0) {
				return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(),
                        String.format(ResManager.loadKDString("超过可红冲限额，剩余可红冲金额（不含税）为:%s", "AllEQuickRedInvoiceServiceImpl_5", "imc-sim-webapi"), limitRed.setScale(2, 4).toPlainString()));
			}
			// When the absolute line total equals the blue invoice amount, the detail lines are
			// set aside and the full-reversal path below builds the bill instead.
			if (redTotalAmount.abs().compareTo(blueInvoiceDO.getBigDecimal("invoiceamount")) == 0) {
				isAllRed = true;
			} else {
				// Reason bill code "2" only allows a full reversal, so reaching this partial
				// branch with it is rejected.
				if ("2".equals(requestDTO.getRedReason())) {
					return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(),
							ResManager.loadKDString("开票有误不能部分红冲", "RedConfirmBillApplyServiceImpl_7", "imc-sim-webapi"));
				}
				// 转变字典代码
				requestDTO.setRedReason(RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()));

				// 由蓝票复制生成红字确认单
				redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
				// The copy brings over every blue field, including its items. buildPartRedMain and
				// buildPartRedItem must run after it to overwrite them, and buildPartRedItem must
				// run last because it sets the final header totals.
				DynamicObjectUtil.copyDynamicObject(blueInvoiceDO, redConfirm);
				// 主表
				buildPartRedMain(requestDTO, blueInvoiceDO, redConfirm);
				// 明细
				buildPartRedItem(requestDTO, blueInvoiceDO, redConfirm);
				// 将红字确认单保存
				OperationResult operationResult = OperationServiceHelper.executeOperate("save",
						"sim_red_confirm_bill",
						new DynamicObject[] { redConfirm }, null);
				// A failed save throws instead of returning, so the operation's error messages
				// leave through MsgException.
				if (!operationResult.isSuccess()) {
					throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
							OperationConstant.getErrorMsg(operationResult));
				}
			}
		}

		// 蓝票全额红冲
		if (isAllRed) {
			// The reason is converted here because on this path it still holds a bill code, while
			// the partial path converted it before building.
			redConfirm = RedConfirmBillHelper.formatRedConfirm("", requestDTO.getOrderNo(),
					RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()), blueInvoiceDO);
		}

		// 提交
		ApiResult result = RedConfirmBillHelper.submit(redConfirm);
		// Same convention as the resubmit above: a non-null submit result is returned as is.
		if (result != null) {
			return result;
		}
		return ResponseVo.success(createReturnJson(redConfirm));
	}

	/**
	 * Rewrites the header of the copied bill. It links the bill to the blue invoice, switches the
	 * invoice type to its counterpart from blueTypeToAllEType, marks the bill as neither uploaded
	 * nor issued, and sets the source to "4". The source must be set before the status, because
	 * the status is looked up from it.
	 */
	private void buildPartRedMain(RedConfirmApplyRequestDTO requestDTO, DynamicObject blueInvoiceDO,
			DynamicObject redConfirm) {
		// 流水号
		redConfirm.set("orderno", requestDTO.getOrderNo());
		redConfirm.set("org", blueInvoiceDO.get("orgid"));
		redConfirm.set("useorg", blueInvoiceDO.get("orgid"));
		redConfirm.set("createorg", blueInvoiceDO.get("orgid"));
		redConfirm.set("ctrlstrategy", "7");
		// 开票状态
		redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
		// 原发票代码&号码
		redConfirm.set("originalinvoiceno", blueInvoiceDO.get("invoiceno"));
		redConfirm.set("originalinvoicecode", blueInvoiceDO.get("invoicecode"));

		// Clears the copied blue number; the blue number is kept in originalinvoiceno.
		redConfirm.set("invoiceno", "");
		// 开票时间
		redConfirm.set("originalissuetime", blueInvoiceDO.get("issuetime"));
		// 原发票种类
		String originalInvoiceType = blueInvoiceDO.getString("invoicetype");
		redConfirm.set("originalinvoicetype", originalInvoiceType);
		// 发票种类 转全电票
		redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));

		//特殊发票类型,需要将蓝字数据对应的特殊类型转换为外部系统的特殊类型
		String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(blueInvoiceDO.getString("specialtype"));
		redConfirm.set("specialtype", specialType);

		// 业务系统
		redConfirm.set("systemsource", blueInvoiceDO.getString("systemsource"));
		// 上传状态
		redConfirm.set("uploadstatus", "0");
		// 申请类型 销方
		redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
		// 核验身份
		redConfirm.set("enteridentity", "0");
		// 红字原因
		redConfirm.set("redreason", requestDTO.getRedReason());
		// 来源
		redConfirm.set("source", "4");
		// 设置单据状态
		redConfirm.set("status",
				BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
		// 设置数据有效
		redConfirm.set("enable", "1");
		// 创建人
		redConfirm.set("creator", RequestContext.get().getUserId());
		// 转化金额为负
		redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
		// These negated copies of the blue totals are temporary. buildPartRedItem, which processer
		// calls next, replaces invoiceamount, totaltax and totalamount with sums over the red
		// lines.
		redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());
		redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate());
	}

	/**
	 * Builds one red line per request line. It validates the line's price, quantity and amount,
	 * picks a matching blue line with enough remaining reversible amount, delegates the row
	 * contents to PartRedService.buildRedItem, and finally writes the summed amount, tax and total
	 * to the header. Any rejected line throws MsgException, with a message that names the line's
	 * one-based position.
	 */
	private void buildPartRedItem(RedConfirmApplyRequestDTO requestDTO, DynamicObject blueInvoiceDO,
			DynamicObject redConfirm) {
		DynamicObjectCollection blueInvoiceItems = blueInvoiceDO.getDynamicObjectCollection("items");

		List<AllEQuickRedRequestItemsDTO> requestItemsDTOS = requestDTO.getInvoiceDetail();

		DynamicObjectCollection redConfirmBillItems = redConfirm.getDynamicObjectCollection("items");
		// Removes the lines copied from the blue invoice, so the bill holds only the red lines
		// built below.
		redConfirmBillItems.clear();
		PartRedService partRedService = new PartRedService();

		// 用于主表合计字段信息
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		for (int j = 0; j < requestItemsDTOS.size(); j++) {
			//获取红冲请求的每一行明细数据
			AllEQuickRedRequestItemsDTO redItemDto = requestItemsDTOS.get(j);
			String redTaxRate = redItemDto.getTaxRate();
			String redGoodsName = redItemDto.getGoodsName();
			String redRevenueCode = redItemDto.getRevenueCode();
			//红冲金额
			BigDecimal redAmount = redItemDto.getAmount();
			//红冲税额
			BigDecimal redTax = redItemDto.getTaxAmount();
			BigDecimal redPrice = BigDecimal.ZERO;
			BigDecimal redNum = BigDecimal.ZERO;
			boolean isSellerReason = false;
			// By this point processer has converted the reason to its dictionary code. Code "04"
			// blanks price and quantity, and matching then ignores unit price.
			if ("04".equals(requestDTO.getRedReason())) {
				isSellerReason = true;
			}
			if (isSellerReason) {
				redItemDto.setPrice("");
				redItemDto.setQuantity("");
			} else {
				//校验行数据的红冲数量、红冲单价及红冲金额是否匹配
				if (!StringUtils.isEmpty(redItemDto.getPrice())) {
					redPrice = new BigDecimal(redItemDto.getPrice());
				}
				if (!StringUtils.isEmpty(redItemDto.getQuantity())) {
					redNum = new BigDecimal(redItemDto.getQuantity());
				}
				// Price and quantity must both be given or both be absent.
				if (MathUtils.isZero(redNum) && (!MathUtils.isZero(redPrice))) {
					throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20020.getCode(),
                            String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]),  (j + 1), EInvoiceErrCodeEnum.AllE_RED_20020.getMsg()));
				}
				if (MathUtils.isZero(redPrice) && (!MathUtils.isZero(redNum))) {
					throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20021.getCode(),
                            String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), (j + 1), EInvoiceErrCodeEnum.AllE_RED_20021.getMsg()));
				}
				// The rounded product is added to the absolute amount, so the check passes when
				// the product offsets the amount. Example: quantity -2, price 10 and amount -20
				// give -20.00 + 20 = 0, which passes.
				if (!MathUtils.isZero(redNum) && (!MathUtils.isZero(redPrice)) && redNum.multiply(redPrice)
						.setScale(2, RoundingMode.HALF_UP).add(redAmount.abs()).abs()
						.compareTo(InvoiceConstant.DIFF_01) > 0) {
					throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20022.getCode(),
                            String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), (j + 1), EInvoiceErrCodeEnum.AllE_RED_20022.getMsg()));
				}
			}

			// 未传税额时按税率计算红冲税额
			if (MathUtils.isZero(redTax)) {
				// The tax rate is used as a decimal fraction. Example: amount -100 and rate "0.13"
				// give -13.00.
				redTax = redAmount.multiply(new BigDecimal(redTaxRate)).setScale(2, RoundingMode.HALF_UP);
			} else {
				// 精度处理
				redTax = redTax.setScale(2, RoundingMode.HALF_UP);
			}
			//定义红冲金额满足条件的蓝票明细
			ArrayList<PartRedBlueItem> partRedBlueItemList = new ArrayList<>();
			for (int i = 0; i < blueInvoiceItems.size(); i++) {
				DynamicObject blueInvoiceItem = blueInvoiceItems.get(i);
				BigDecimal itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount");
				//行剩余可红冲金额不为0且不小于本次红冲金额
				if (!MathUtils.isZero(itemRemainRedAmount) && (redAmount.abs().compareTo(itemRemainRedAmount) <= 0)) {
					//数量
					BigDecimal blueItemNum = blueInvoiceItem.getBigDecimal("num");
					//商品名称
					String blueItemGoodsName = blueInvoiceItem.getString("goodsname");
					//截取商品名称
					String blueItemGoodsNameRight = blueItemGoodsName.substring(blueItemGoodsName.indexOf("*", 2) + 1);
					//税率
					String blueItemTaxRate = blueInvoiceItem.getString("taxrate");
					//商品编码
					String blueItemGoodsCode = blueInvoiceItem.getString("goodscode");
					//蓝票明细的单价
					BigDecimal blueItemUnitPrice = blueInvoiceItem.getBigDecimal("unitprice");

					// For row type "2" with a price, the price is recomputed from this row's
					// amount plus the next row's over this row's quantity; for example, 100 and
					// -10 with num 3 give calcPriceOrNum(90, 3).
					if ("2".equals(blueInvoiceItem.getString("rowtype")) && !MathUtils.isZero(blueItemUnitPrice)) {
						// 行性质为2且有单价时，合并下一行金额重新计算单价
						DynamicObject zkItem = blueInvoiceItems.get(i + 1);
						BigDecimal amount = blueInvoiceItem.getBigDecimal("amount").add(zkItem.getBigDecimal("amount"));
						blueItemUnitPrice = UnitPriceHelper.calcPriceOrNum(amount, blueItemNum);
					}

					//传入了原蓝票序号，按序号匹配
					if (!StringUtils.isEmpty(redItemDto.getOriginalSeq())) {
						if (blueInvoiceItem.getString("seq").equals(redItemDto.getOriginalSeq())) {
							partRedService.addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem,
									blueItemUnitPrice);
							break;
						}
					} else if (isSellerReason) {
						//当前销售方原因
						if (blueItemGoodsNameRight.equals(redGoodsName) && blueItemTaxRate.equals(redTaxRate)
								&& blueItemGoodsCode.equals(redRevenueCode)) {
							// The seller-reason path passes a zero unit price, so the red line is
							// built without the blue price.
							partRedService.addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem,
									BigDecimal.ZERO);
						}
					} else if (!(blueItemGoodsNameRight.equals(redGoodsName) && blueItemTaxRate.equals(redTaxRate)
							&& blueItemGoodsCode.equals(redRevenueCode))) {
						// 商品名称，税率，商品编码不匹配时跳过
					} else if (blueItemUnitPrice.compareTo(redPrice) == 0) {
						//并且单价相等
						partRedService.addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem,
								blueItemUnitPrice);
					}
				}
			}

			//未匹配到蓝票明细则抛出对应的异常
			if (partRedBlueItemList.isEmpty()) {
				throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20023.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), (j + 1), EInvoiceErrCodeEnum.AllE_RED_20023.getMsg()));
			}
			//取剩余可红冲金额最小的蓝票明细
			PartRedBlueItem min = Collections.min(partRedBlueItemList,
					Comparator.comparing(PartRedBlueItem::getItemRemainAmount));

			DynamicObject minBlueItem = min.getBlueItem();

			// 校验红冲金额是否大于最小的可红冲金额
			if (redAmount.abs().compareTo(minBlueItem.getBigDecimal("itemremainredamount")) > 0) {
				throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20027.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), (j + 1), EInvoiceErrCodeEnum.AllE_RED_20027.getMsg()));
			}

			// The new row receives the chosen unit price, which is zero on the seller-reason path,
			// together with the parsed price, quantity and rounded tax.
			partRedService.buildRedItem(redConfirmBillItems.addNew(), redItemDto,
					min.getBlueItemUnitPrice(), redAmount, redPrice, redNum, redTax, minBlueItem);

			// Amounts and taxes are summed with the signs they carry, so the header totals follow
			// the request's signs.
			totalAmount = totalAmount.add(redAmount);
			totalTax = totalTax.add(redTax);
		}

		// 金额合计
		redConfirm.set("invoiceamount", totalAmount);
		// 价税合计 = 金额 + 税额
		redConfirm.set("totalamount", totalAmount.add(totalTax));
		// 税额合计
		redConfirm.set("totaltax", totalTax);
	}

	/**
	 * Only number, govuuid and confirmstatus are read. This lets it serve both the four-field
	 * duplicate lookup and a fully built bill.
	 */
	private String createReturnJson(DynamicObject redConfirmBill) {
		JSONObject json = new JSONObject();
		json.put("number", redConfirmBill.getString("number"));
		json.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
		json.put("confirmStatus", redConfirmBill.getString("confirmstatus"));
		return json.toJSONString();
	}

}
