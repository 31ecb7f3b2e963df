/*
 * Handles a partial red-reversal request against an issued blue invoice: it checks each requested
 * red line, matches it to a blue invoice line that still has enough reversible amount, and builds
 * a red confirmation bill from the matches. doPartRed drives the flow. buildRedConfirmMain fills
 * the bill header, and buildRedItem with updateBlueItemRemainAmount fills each bill line.
 * commitRedConfirmAndIssueInvoice then saves and submits the bill. When the confirmation status
 * reports no confirmation needed or full confirmation, a red invoice copied from the bill by
 * redConfirmToInvoice is saved and queued for issuing. Any validation failure aborts the whole
 * request with a MsgException carrying an error code and the 1-based request line number.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.constant.AllESpecialType;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.PartRedBlueItem;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 部分红冲请求处理
 */
public class PartRedService {

    private final Log log = LogFactory.getLog(PartRedService.class);

    /** What the lines of this request have already taken from each blue line (negative), by blue line id. */
    private final Map<Object, BigDecimal> redInRequest = new HashMap<>();


    /**
     * Reason "01" is rejected before anything is built, so that reason can never reach the
     * matching loop. The confirmation bill is created from the request bean and its items are
     * cleared, so the bill's lines come only from the matching loop below. Per-line amount and tax
     * are summed into the header totals before the bill is committed.
     */
    public ApiResult doPartRed(DynamicObject blueInvoiceDO, String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo) {
        if ("01".equals(quickRequest.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("红冲原因为开票有误时，不能部分红冲", "PartRedService_0", "imc-sim-webapi", new Object[0]));
        }
        //原蓝发票明细
        DynamicObjectCollection blueInvoiceItems = blueInvoiceDO.getDynamicObjectCollection("items");
        //构建红字确认单
        DynamicObject redConfirm = DynamicObjectUtil.bean2DynamicObject(quickRequest, BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill"));
        // Discards any lines the bean copy may have put on the new bill; each bill line is added
        // later only after it has been matched to a blue line.
        redConfirm.getDynamicObjectCollection("items").clear();
        DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
        buildRedConfirmMain(systemCode, quickRequest, saleInfo, redConfirm, org);
        //红字确认单金额
        BigDecimal totalAmount = BigDecimal.ZERO;
        //红字确认单税额
        BigDecimal totalTax = BigDecimal.ZERO;
        List<AllEQuickRedRequestItemsDTO> requestItemsDTOS = quickRequest.getInvoiceDetail();
        DynamicObjectCollection redConfirmBillItems = redConfirm.getDynamicObjectCollection("items");

        // One pass per requested red line; j + 1 is the row number shown in every error message
        // thrown inside this loop.
        for (int j = 0; j < requestItemsDTOS.size(); j++) {
            AllEQuickRedRequestItemsDTO redItemDto = requestItemsDTOS.get(j);
            String redTaxRate = redItemDto.getTaxRate();
            String redGoodsName = redItemDto.getGoodsName();
            String redRevenueCode = redItemDto.getRevenueCode();
            BigDecimal redAmount = redItemDto.getAmount();
            BigDecimal redTax = redItemDto.getTaxAmount();
            BigDecimal redPrice = BigDecimal.ZERO;
            BigDecimal redNum = BigDecimal.ZERO;
            boolean isSellerReason = false;
            if ("04".equals(quickRequest.getRedReason())) {
                isSellerReason = true;
            }
            // Under reason "04", price and quantity are blanked on the request DTO and
            // redPrice/redNum stay zero. The bill line then carries zero price and quantity and
            // gets no tax-inclusive unit price.
            if (isSellerReason) {//按照出自销售方的原因 数量单价清空
                redItemDto.setPrice("");
                redItemDto.setQuantity("");
            } else {
                //单价不为空，数量没填，返回失败，20020
                if (!StringUtils.isEmpty(redItemDto.getPrice())) {
                    redPrice = new BigDecimal(redItemDto.getPrice());
                }
                if (!StringUtils.isEmpty(redItemDto.getQuantity())) {
                    redNum = new BigDecimal(redItemDto.getQuantity());
                }
                // Price and quantity must be given together: quantity zero with a price raises
                // 20020, price zero with a quantity raises 20021, and both zero passes with no
                // check.
                if (MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
                    throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20020.getCode(),
                            String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]),
                                    j + 1, EInvoiceErrCodeEnum.AllE_RED_20020.getMsg()));
                } else if (MathUtils.isZero(redPrice) && !MathUtils.isZero(redNum)) {
                    throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20021.getCode(),
                            String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]),
                            j + 1, EInvoiceErrCodeEnum.AllE_RED_20021.getMsg()));
                } else if (!MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
                    //价格数量都有
                    if (redNum.multiply(redPrice).setScale(2, RoundingMode.HALF_UP).add(redAmount.abs()).abs().compareTo(InvoiceConstant.DIFF_01)
                            > 0) {
                        throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20022.getCode(),
                                String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]),
                                        j + 1, EInvoiceErrCodeEnum.AllE_RED_20022.getMsg()));
                    }
                }
            }
            //构建红字确认单行
            if (MathUtils.isZero(redTax)) {
                //红冲传0则自己计算
                redTax = redAmount.multiply(new BigDecimal(redTaxRate)).setScale(2, RoundingMode.HALF_UP);
            } else {
                //细致点，防止比较需要进一步比较
                redTax = redTax.setScale(2, RoundingMode.HALF_UP);
            }
            //以下匹配蓝发票的匹配项可能多项，找出更好的，余额最小的一项，尽量
            ArrayList<PartRedBlueItem> partRedBlueItemList = new ArrayList<>();

            // Every blue line is scanned, and each one that fits becomes a candidate. A blue line
            // qualifies only if its remaining reversible amount is non-zero and at least
            // |redAmount|. With an original sequence number given, the first line with that seq
            // ends the scan.
            for (int i = 0; i < blueInvoiceItems.size(); i++) {
                DynamicObject blueInvoiceItem = blueInvoiceItems.get(i);
                BigDecimal itemRemainRedAmount = remainRedAmount(blueInvoiceItem);
                //剩余可红冲的金额为零的则不用匹配了 或者发票明细金额小于红冲金额
                if (!MathUtils.isZero(itemRemainRedAmount)) {
                    if (redAmount.abs().compareTo(itemRemainRedAmount) <= 0) {
                        BigDecimal blueItemNum = blueInvoiceItem.getBigDecimal("num");
                        String blueItemGoodsName = blueInvoiceItem.getString("goodsname");
                        // Drops the leading category part of the goods name up to the second
                        // asterisk: "*Category*Widget" gives "Widget". With no asterisk at index 2
                        // or later, indexOf returns -1 and the whole name is kept.
                        String blueItemGoodsNameRight = blueItemGoodsName.substring(blueItemGoodsName.indexOf("*", 2) + 1);
                        String blueItemTaxRate = blueInvoiceItem.getString("taxrate");
                        String blueItemGoodsCode = blueInvoiceItem.getString("goodscode");
                        BigDecimal blueItemUnitPrice = blueInvoiceItem.getBigDecimal("unitprice");
                        // For a rowtype "2" line with a non-zero price, the amount of the
                        // following row is added before deriving the price. For example, 100 plus
                        // a following -10 gives 90 over the line's quantity. This discounted price
                        // is what the request price is compared with.
                        if ("2".equals(blueInvoiceItem.getString("rowtype")) && !MathUtils.isZero(blueItemUnitPrice)) {
                            //被折扣行且单价不为空时，加上下一行折扣行的金额计算折后单价
                            DynamicObject zkItem = blueInvoiceItems.get(i + 1);
                            BigDecimal amount = blueInvoiceItem.getBigDecimal("amount").add(zkItem.getBigDecimal("amount"));
                            blueItemUnitPrice = UnitPriceHelper.calcPriceOrNum(amount, blueItemNum);
                        }
                        //按照原蓝发票明细序号匹配
                        if (!StringUtils.isEmpty(redItemDto.getOriginalSeq())) {
                            //给了原蓝发票明细，则直接取seq看序号是否相等
                            if (blueInvoiceItem.getString("seq").equals(redItemDto.getOriginalSeq())) {
                                //序号相等直接添加这个item,退出循环
                                addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                                break;
                            }
                        } else {
                            //没给原条目序号
                            if (isSellerReason) {
                                //按照出自销售方的原因,只要比较名称，税率，编码就行
                                if (blueItemGoodsNameRight.equals(redGoodsName) && blueItemTaxRate.equals(redTaxRate) &&
                                        blueItemGoodsCode.equals(redRevenueCode)) {
                                    //单价红冲单价默认为零
                                    addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, BigDecimal.ZERO);
                                }
                            } else {
                                // Besides name, rate and code, the blue unit price (discounted
                                // when a discount row follows) must equal the request price by
                                // compareTo. Scale therefore does not matter here: 10.0 equals
                                // 10.00.
                                if (blueItemGoodsNameRight.equals(redGoodsName) && blueItemTaxRate.equals(redTaxRate) &&
                                        blueItemGoodsCode.equals(redRevenueCode) &&
                                        blueItemUnitPrice.compareTo(redPrice) == 0) {
                                    //以上都相等则应该匹配到了 (名称+税率+单价相等,且发票明细剩余可红金额大于等于本行红冲)
                                    addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                                }
                            }
                        }
                    }
                }
            }

            //匹配不到则报错
            if (partRedBlueItemList.isEmpty()) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20023.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]),
                                j + 1, EInvoiceErrCodeEnum.AllE_RED_20023.getMsg()));
            }

            //取匹配到的最小余额
            PartRedBlueItem min = Collections.min(partRedBlueItemList, Comparator.comparing(PartRedBlueItem::getItemRemainAmount));

            DynamicObject minBlueItem = min.getBlueItem();
            // Re-checks the chosen blue line's remaining amount against |redAmount| before the
            // bill line is created, raising 20027 if it is smaller.
            if (redAmount.abs().compareTo(remainRedAmount(minBlueItem)) > 0) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20027.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]),
                        j + 1, EInvoiceErrCodeEnum.AllE_RED_20027.getMsg()));
            }
            // The bill line gets the blue line's own unit price (or zero under reason "04")
            // together with the request's amount, price, quantity and tax.
            DynamicObject redConfirmBillItem = redConfirmBillItems.addNew();
            buildRedItem(redConfirmBillItem, redItemDto, min.getBlueItemUnitPrice(), redAmount, redPrice, redNum, redTax, minBlueItem);
            // Totals add the unrounded request amount, while each bill line stores the amount
            // rounded to 2 places. The header sums can therefore differ from the sum of line
            // amounts when the request sends more than 2 decimals.
            totalAmount = totalAmount.add(redAmount);
            totalTax = totalTax.add(redTax);
        }


        // 设置发票金额为不含税金额
        redConfirm.set("invoiceamount", totalAmount);
        // 价税合计
        redConfirm.set("totalamount", totalAmount.add(totalTax));
        //合计税额
        redConfirm.set("totaltax", totalTax);

        //提交保存红字确认单并开具红票
        return commitRedConfirmAndIssueInvoice(blueInvoiceDO, quickRequest, redConfirm, org);
    }

    /**
     * Wraps one matching blue line as a candidate, keeping the blue line's remaining reversible
     * amount as the key that doPartRed uses to pick the smallest balance.
     */
    public void addMatchBlueItem(BigDecimal redAmount, ArrayList<PartRedBlueItem> partRedBlueItemList, DynamicObject blueInvoiceItem, BigDecimal blueItemUnitPrice) {
        PartRedBlueItem partRedBlueItem = new PartRedBlueItem();
        partRedBlueItem.setRedAmount(redAmount);
        partRedBlueItem.setBlueItem(blueInvoiceItem);
        partRedBlueItem.setBlueItemUnitPrice(blueItemUnitPrice);
        partRedBlueItem.setItemRemainAmount(remainRedAmount(blueInvoiceItem));
        partRedBlueItemList.add(partRedBlueItem);
    }


    /**
     * Copies identity from the blue line and money from the request into one bill line. originseq
     * and originalinvoiceitemid point back to the blue line, and the goods name is the blue line's
     * full name, not the stripped one. The row type is always "0".
     */
    public void buildRedItem(DynamicObject redConfirmBillItem, AllEQuickRedRequestItemsDTO redItemDto, BigDecimal blueUnitPrice, BigDecimal redAmount, BigDecimal redPrice, BigDecimal redNum,
                             BigDecimal redTax, DynamicObject blueInvoiceItem) {
        redConfirmBillItem.set("originseq", blueInvoiceItem.getString("seq"));
        redConfirmBillItem.set("originalinvoiceitemid", blueInvoiceItem.getPkValue());
        redConfirmBillItem.set("rowtype", "0");
        redConfirmBillItem.set("goodscode", redItemDto.getRevenueCode());
        redConfirmBillItem.set("goodsname", blueInvoiceItem.getString("goodsname"));
        redConfirmBillItem.set("specification", redItemDto.getSpecification());
        //单位取请求明细
        redConfirmBillItem.set("unit", redItemDto.getUnits());
        //优惠政策标识默认为0
        redConfirmBillItem.set("taxpremark", "0");
        redConfirmBillItem.set("amount", redAmount.setScale(2, RoundingMode.HALF_UP));
        redConfirmBillItem.set("tax", redTax);
        redConfirmBillItem.set("taxrate", redItemDto.getTaxRate());
        // Runs last because it reads the tax rate just set on this bill line to compute the
        // tax-inclusive unit price.
        updateBlueItemRemainAmount(blueInvoiceItem, blueUnitPrice, redPrice, redAmount, redNum, redTax, redConfirmBillItem);
    }

    /** The blue line's remaining reversible amount less what earlier lines of this request take from it. */
    private BigDecimal remainRedAmount(DynamicObject blueInvoiceItem) {
        return blueInvoiceItem.getBigDecimal("itemremainredamount").add(redInRequest.getOrDefault(blueInvoiceItem.getPkValue(), BigDecimal.ZERO));
    }

    /**
     * Writes the fields of the red bill line and counts its amount against the blue line for the
     * later lines of this request; the stored blue line is lowered when the red invoice is issued.
     * The price is recalculated only when both the blue price and the request price are non-zero.
     */
    private void updateBlueItemRemainAmount(DynamicObject blueInvoiceItem, BigDecimal blueUnitPrice, BigDecimal redPrice,
                                            BigDecimal redAmount, BigDecimal redNum, BigDecimal redTax, DynamicObject redConfirmBillItem) {
        BigDecimal itemRemainRedNum = blueInvoiceItem.getBigDecimal("itemremainrednum");
        BigDecimal itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount");
        if (!MathUtils.isZero(blueUnitPrice) && !MathUtils.isZero(redPrice)) {
            // Detects an earlier sales allowance on the blue line. Blue price 10 × remaining
            // quantity 5 = 50.00 against a remaining amount of 40.00 differs by 10, which exceeds
            // DIFF_01. In that case the red price is rederived from 40.00 and 5, and the red
            // quantity from the red amount and that price.
            BigDecimal blueRemainAmount = blueUnitPrice.multiply(itemRemainRedNum).setScale(2, RoundingMode.HALF_UP);
            BigDecimal amountDiffer = blueRemainAmount.subtract(itemRemainRedAmount).abs();
            if (amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
                //按剩余可红金额和剩余可红数量重算单价
                redPrice = UnitPriceHelper.calcPriceOrNum(itemRemainRedAmount, itemRemainRedNum);
                log.info("部分红冲，明细之前有过销售折让，fid:" + blueInvoiceItem.getPkValue());
                redNum = UnitPriceHelper.calcPriceOrNum(redAmount, redPrice);
            }
        }

        redInRequest.merge(blueInvoiceItem.getPkValue(), redAmount, BigDecimal::add);
        //金额+税额=价税合计
        BigDecimal redIncludeTaxAmount = redAmount.add(redTax);
        redConfirmBillItem.set("taxamount", redIncludeTaxAmount);

        redConfirmBillItem.set("unitprice", redPrice);
        redConfirmBillItem.set("num", redNum);
        //根据不含税单价算 含税单价 如果单价数量都没填，那也没有含税单价
        if (!MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
            // The tax-inclusive unit price is price × (1 + rate) at 8 places, e.g. 8 × 1.13 =
            // 9.04000000. It is left unset when either quantity or price is zero.
            BigDecimal taxUnitPrice = redPrice.multiply((BigDecimal.ONE.add(new BigDecimal(redConfirmBillItem.getString("taxrate"))))).setScale(8, RoundingMode.HALF_UP);
            redConfirmBillItem.set("taxunitprice", taxUnitPrice);
        }
    }

    /**
     * Fills the header fields of the confirmation bill from the request, the seller info and the
     * organisation. It throws ILLEGAL_PARAM when the original issue time is missing or cannot be
     * parsed.
     */
    private void buildRedConfirmMain(String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo, DynamicObject redConfirm, DynamicObject org) {
        redConfirm.set("orderno", UUID.randomUUID());
        //申请人身份（默认为销方申请）
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());

        // 蓝票系统来源/红票系统来源
        redConfirm.set("systemsource", systemCode);
        //发起来源，开放平台
        redConfirm.set("source", "4");
        //输入方身份
        redConfirm.set("enteridentity", "0");
        //申请人
        redConfirm.set("applicant", "2");

        //未传销方税号或名称时取销方信息
        if (StringUtils.isEmpty(quickRequest.getSellerTaxpayerId())) {
            redConfirm.set("salername", saleInfo.getSaleName());
            redConfirm.set("salertaxno", saleInfo.getSaleTaxNo());
        } else {
            if (StringUtils.isEmpty(quickRequest.getSellerName())) {
                redConfirm.set("salername", saleInfo.getSaleName());
            }
        }

        redConfirm.set("enable", "1");
        redConfirm.set("status", "D");
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);

        // 策略
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("originalinvoicecode", quickRequest.getInvoiceCode());
        redConfirm.set("originalinvoiceno", quickRequest.getInvoiceNo());

        redConfirm.set("invoiceno", "");

        //含税标志（默认无税）
        redConfirm.set("hsbz", "0");

        //开具状态
        redConfirm.set("issuestatus", "2");

        redConfirm.set("uploadstatus", "0");

        //红字原因
        redConfirm.set("redreason", quickRequest.getRedReason());

        // Only the two request codes shown are mapped; for any other code the invoicetype field is
        // not written here.
        if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_NORMAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }

        // A missing special type defaults to "00" for originalspecialtype. The specialtype field,
        // however, maps the raw request value through getCodeByLqCode, not the defaulted one.
        String specialType = StringUtils.isEmpty(quickRequest.getSpecialType()) ? "00" : quickRequest.getSpecialType();
        redConfirm.set("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(quickRequest.getSpecialType()));
        redConfirm.set("originalspecialtype", StringUtils.isEmpty(specialType) ? "00" : specialType);

        if (StringUtils.isEmpty(quickRequest.getOriginalIssueTime())) {
            //判空
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期不能为空", "PartRedService_2", "imc-sim-webapi", new Object[0]));
        }
        try {
            // The time must match "yyyy-MM-dd HH:mm:ss". Any parse exception is logged and turned
            // into ILLEGAL_PARAM with the expected format in the message.
            Date originalIssueTime = DateUtils.stringToDate(quickRequest.getOriginalIssueTime(), "yyyy-MM-dd HH:mm:ss");
            redConfirm.set("originalissuetime", originalIssueTime);
        } catch (Exception e) {
            log.error("数电部分红冲，时间格式转换异常", e);
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期的时间格式必须为“YYYY-MM-DD HH:MM:SS”", "PartRedService_3", "imc-sim-webapi", new Object[0]));
        }

        switch (specialType) {
            case AllESpecialType.BUILD:
            case AllESpecialType.ESTATE_SALE:
            case AllESpecialType.ESTATE_LEASE:
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the bill is saved first so it has an id and number. The invoice copy is built
     * from the saved bill before submission. On a thrown MsgException or any non-null submit
     * result, the saved bill is deleted so no orphan bill remains.
     */
    private ApiResult commitRedConfirmAndIssueInvoice(DynamicObject blueInvoiceDO, AllEQuickRedRequestDTO quickRequest, DynamicObject redConfirm,
                                                      DynamicObject org) {
        //保存红字确认单
        OperationResult operationResult = OperationServiceHelper
                .executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
        if (!operationResult.isSuccess()) {
            // A failed save stops everything before the invoice copy exists, with the operation's
            // error messages as the text.
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        //转红票 保存实体
        DynamicObject redDynamicObject = redConfirmToInvoice(org, redConfirm, quickRequest);
        ApiResult result = null;
        //数电红字 自动提交红字确认单
        try {
            result = RedConfirmBillHelper.submit(redConfirm);
        } catch (MsgException e) {
            //如果自动发起失败要删除红字确认单
            log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
            QFilter deleteFilter = new QFilter("id", "=", redConfirm.getPkValue());
            DeleteServiceHelper.delete("sim_red_confirm_bill", deleteFilter.toArray());
            throw e;
        }

        // A non-null result from submit means the submission did not continue normally here, so
        // the bill is deleted and that result is returned unchanged.
        if (result != null) {
            log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
            QFilter deleteFilter = new QFilter("id", "=", redConfirm.getPkValue());
            DeleteServiceHelper.delete("sim_red_confirm_bill", deleteFilter.toArray());
            return result;
        }

        // Confirmation status is read from the same object passed to submit. Only the no-confirm
        // or all-confirm codes lead to issuing; any other status returns the failure built by
        // createReturnFail.
        String confirmStatus = redConfirm.getString("confirmstatus");
        if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.NO_CONFIRM.getBillCode()) ||
                StringUtils.equals(confirmStatus, RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
            log.info("生成红字确认单，并且税局返回无需确认：{}", redConfirm.getString("number"));
            String taxno = redDynamicObject.getString("salertaxno");
            //校验税号开票权限
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.TAXNO_UN_AUTH, redDynamicObject.getString("salertaxno")));
            }
            // The login check runs only for tax numbers not on the lqpt channel; a non-null login
            // result becomes the thrown error.
            if (!EnterpriseHelper.isLqptChannel(taxno)) {
                ApiResult loginResult = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), false);
                if (loginResult != null) {
                    throw new MsgException(loginResult.getErrorCode(), loginResult.getMessage());
                }
            }
            redDynamicObject.set("redreason", redConfirm.get("redreason"));
            redDynamicObject.set("infocode", redConfirm.get("number"));
            redDynamicObject.set("buyertype", "3");
            // The red invoice is saved and the blue invoice updated before the red invoice is
            // queued, so the queued message refers to stored records.
            ImcSaveServiceHelper.save(redDynamicObject);
            ImcSaveServiceHelper.update(blueInvoiceDO);

            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
            return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "PartRedService_4", "imc-sim-webapi", new Object[0]));
        }

        return ApiRedService.createReturnFail(redConfirm);
    }


    /**
     * Builds an unsaved red invoice object from the bill. It copies same-named fields and then
     * resets every issuing result (numbers, codes, times, statuses, write-back flags) so the
     * invoice starts as not yet issued.
     */
    private DynamicObject redConfirmToInvoice(DynamicObject org, DynamicObject redConfirm, AllEQuickRedRequestDTO requestDTO) {
        DynamicObject redDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // 同名称、同单据类型复制
        DynamicObjectUtil.copyDynamicObject(redConfirm, redDynamicObject);
        // 设置发票组织
        redDynamicObject.set("orgid", org);
        // 台账三方唯一键
        redDynamicObject.set("thirdserialno", redConfirm.get("govuuid"));
        redDynamicObject.set("govuuid", redConfirm.get("govuuid"));
        //台账信息编号
        redDynamicObject.set("infocode", redConfirm.getString("number"));

        //开票类型
        redDynamicObject.set("issuetype", IssueType.RED_INVOICE.getTypeCode());

        // 台账创建时间
        redDynamicObject.set("createtime", new Date());

        //清空发票号码等开票信息
        redDynamicObject.set("invoicecode", "");
        redDynamicObject.set("invoiceno", "");
        redDynamicObject.set("checkcode", "");
        redDynamicObject.set("skm", "");
        redDynamicObject.set("issuetime", null);
        redDynamicObject.set("taxedtype", "0");
        redDynamicObject.set("invoicestatus", null);
        redDynamicObject.set("remark", "");
        redDynamicObject.set("issuewritebackstatus", "0");
        redDynamicObject.set("issuewritebackreason", "");
        // 作废回填状态
        redDynamicObject.set("abolishwritebackstatus", "0");

        //开具状态
        redDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
        redDynamicObject.set("invoicestatus", null);
        // Seller and buyer address/phone and bank/account pairs are each joined from request
        // values trimmed to empty, so a missing part contributes an empty string instead of null.
        redDynamicObject.set("saleraddr", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getSellerAddress()), StringUtils.trimToEmpty(requestDTO.getSellerTel())}));
        redDynamicObject.set("salerbank", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getSellerBank()), StringUtils.trimToEmpty(requestDTO.getSellerBankAccount())}));
        redDynamicObject.set("buyeraddr", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getBuyerAddress()), StringUtils.trimToEmpty(requestDTO.getBuyerTel())}));
        redDynamicObject.set("buyerbank", StringUtils.join(new String[]{StringUtils.trimToEmpty(requestDTO.getBuyerBank()), StringUtils.trimToEmpty(requestDTO.getBuyerBankAccount())}));
        redDynamicObject.set("buyerphone", StringUtils.trimToEmpty(requestDTO.getBuyerRecipientPhone()));
        redDynamicObject.set("buyeremail", StringUtils.trimToEmpty(requestDTO.getBuyerRecipientMail()));
        // An empty buyer property defaults to "0"; otherwise the request value is stored as is.
        if (StringUtils.isEmpty(requestDTO.getBuyerProperty())) {
            //默认为一般
            redDynamicObject.set("buyerproperty", "0");
        } else {
            redDynamicObject.set("buyerproperty", requestDTO.getBuyerProperty());
        }
        redDynamicObject.set("datahash", "ALLE.INVOICE.RED");
        // A red invoice leaves nothing further to reverse, so both reversible balances start at
        // zero.
        redDynamicObject.set("remainredamount", BigDecimal.ZERO);
        redDynamicObject.set("canredtaxamount", BigDecimal.ZERO);

        return redDynamicObject;
    }
}
