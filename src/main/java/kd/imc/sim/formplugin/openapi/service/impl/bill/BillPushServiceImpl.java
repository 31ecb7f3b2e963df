/*
 * Receives a batch of invoicing bills as a JSON array through the open API, validates them, maps
 * their items to goods info, turns each new bill into a sim_original_bill record and saves the
 * batch. It then either returns a scan-invoicing link or hands the auto-invoice bills to the
 * issuing helper. processer drives everything under a distributed lock keyed on the first bill,
 * and calls the private helpers per bill in a fixed order: warpOrgId, goodsMapping,
 * saveOriginalItemData, processBillAllDiscount, setInfoCode, checkBillDate and
 * warpDataByAutoInvoice. The sets autoInvoice and autoMerge collect primary keys across the loop
 * and are read only after saving, by executeAutoIssueInvoice. A failing check inside the bill
 * loops ends the whole request before the batch is saved.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.goodsinfo.UnitConversionHelp;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements OpenApiService for the bill push request and keeps no instance state. All per-request
 * data lives in locals of processer and is passed down to the private helpers as arguments.
 */
public class BillPushServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(BillPushServiceImpl.class);
    /**
     * Fields read from sim_vatinvoice when the blue invoice type and original issue time of a bill
     * that names a blue invoice are filled in.
     */
    private static final String TYPE_TIME_SELECT_PROPERTIES = "invoicetype,issuetime";

    /**
     * Returns one ApiResult for the whole batch: success only if every bill passes, otherwise the
     * first failure met. The steps run in this order: parse and limit checks, lock, per-bill org
     * and validity checks, title and goods mapping, the conversion loop, save and update, then the
     * scan link or auto issuing. MsgException, KDBizException and any other exception are turned
     * into fail results by the catch blocks, and the finally block releases the lock whenever one
     * was created.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Held from tryLock until the finally block. It stays null when the request ends before
        // the lock is created, and the finally block checks for that.
        DLock lock = null;
        // Start of the request, used only to log how long parsing, validation and goods mapping
        // took.
        long startTime = System.currentTimeMillis();
        String errorMsg;
        try {
            // The request data must be a JSON array of BillVo; a missing or empty array gets the
            // no-data code below.
            List<BillVo> bills = JSON.parseArray(requestVo.getData(), BillVo.class);
            if (CollectionUtils.isEmpty(bills)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode()
                        , ResManager.loadKDString("单据数据未传入", "BillPushServiceImpl_0", "imc-sim-webapi"));
            }
            // Batch size is checked against ApiConfig's configured limit before any bill is
            // touched. For example, with a limit of 100, a 101-bill array fails and the limit is
            // echoed in the message.
            if (!ApiConfig.checkDisposeLimit(bills.size())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_EXCEED_BATCH_LIMIT.getCode(),
                        String.format(ResManager.loadKDString("单批次推送超过超过处理最大值，当前最大值：%s。如需调整请，前往发票云开票设置页面进行配置。"
                                , "BillPushServiceImpl_1", "imc-sim-webapi"), ApiConfig.getDisposeLimit()));
            }
            // Never assigned in this method; it is passed as null to validBillSeller for each
            // bill.
            DynamicObject sellerInvoiceSetting = null;
            // Primary keys of bills to issue one by one. warpDataByAutoInvoice fills it, and nulls
            // are removed before issuing.
            Set<Object> autoInvoice = new HashSet<>(bills.size());
            // Primary keys of bills whose autoMerge flag is 1; they are issued in a separate call
            // with the merge flag set.
            Set<Object> autoMerge = new HashSet<>(bills.size());
            // Bill numbers of bills accepted so far in this request; the set is passed to
            // validBillCommon and goodsMapping.
            Set<String> billNos = new HashSet<>(bills.size());
            // Holds existing records returned by BillValidResultController, which are updated
            // rather than inserted. updateNo holds their bill numbers for the lookup in the second
            // loop.
            ArrayList<DynamicObject> updateList = Lists.newArrayList();
            // New sim_original_bill records built in the second loop and saved together after it.
            ArrayList<DynamicObject> saveList = Lists.newArrayList();
            ArrayList<String> updateNo = Lists.newArrayList();
            // Goods info preloaded for material mapping. It stays empty unless the condition flag
            // is off and getLoadTag asks for loading.
            Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(bills.size());
            // The first bill supplies values used for the whole batch: the lock key, the org id
            // for the title, type and drawer settings, and the condition flag.
            BillVo billVo = bills.get(0);
            // A blank bill number on the first bill rejects the batch before any lock is taken.
            if (StringUtils.isEmpty(billVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }
            // The lock key joins the first bill's seller tax number and bill number as received,
            // before warpOrgId may fill the tax number, so two requests starting with the same
            // bill cannot run at the same time.
            lock = DLock.create("BILL_PUSH_" + billVo.getSellerTaxpayerId() + billVo.getBillNo());
            // Waits up to 1000 ms; if another request holds the lock, the caller gets the
            // in-progress code instead of blocking.
            if (!lock.tryLock(1000L)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }
            // First pass per bill: detail presence and limit check, then warpOrgId sets the org
            // id, seller tax number and device, which the later settings lookups and validators
            // depend on.
            for (BillVo bill : bills) {
                if (bill.getBillDetail() == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode()
                            , ResManager.loadKDString("传入明细为空或明细格式不是billDetail", "BillPushServiceImpl_2", "imc-sim-webapi"));
                }
                // 单个单据明细超过处理上限则中断执行
                if (!ApiConfig.checkDetailLimit(bill.getBillDetail().size())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s 明细推送超过处理最大值，当前最大值：%2$s。如需调整请，前往发票云开票设置页面进行配置。"
                                    , "BillPushServiceImpl_3", "imc-sim-webapi"), bill.getBillNo(), ApiConfig.getDetailLimit()));
                }
                // 根据传入的组织编号或销方税号设置orgid及开票设备
                this.warpOrgId(bill, requestVo.getBusinessSystemCode());
                String sellerTaxNo = bill.getSellerTaxpayerId();
                final String invoiceType = bill.getInvoiceType();
                // When AllEleAuthHelper says so for this seller and invoice type, the bill gets
                // isElePaper "1", which later changes the red document label chosen for
                // checkInfoCode.
                if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    bill.setIsElePaper("1");
                }
                // Checks the bill against stored data. A failed result aborts the batch. A
                // non-blank data payload is the stored record, which is queued for update instead
                // of insert.
                ApiResult apiResult = BillValidResultController.handleValidResult(bill);
                if (!apiResult.getSuccess()) {
                    return apiResult;
                }
                if (apiResult.getData() != null && StringUtils.isNotBlank(apiResult.getData())) {
                    updateList.add((DynamicObject) apiResult.getData());
                    updateNo.add(bill.getBillNo());
                }
            }
            try {
                // 获取抬头映射相关设置
                DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(billVo.getOrgId());
                // Title mapping is on only when the org's title setting exists and has the
                // bill-push mapping switch set. Both helpers below are called either way and
                // receive the flag.
                boolean isOpenTitleMapping = invTitleSetting != null
                        && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
                InvTitleMatchHelper.setAsstactInfo(bills, isOpenTitleMapping);
                // 抬头映射
                InvTitleMatchHelper.matchInvTitle(bills, isOpenTitleMapping);
                // 根据税号设置销方信息
                BillValidaterHelper.setSaleInfoByTaxNo(bills);
                // 物料加载工具类
                boolean isCondition = billVo.getCondition();
                // With the condition flag on, the material loader is set up for the whole list.
                // Otherwise goods info is preloaded only when getLoadTag says the bills need it.
                // Either way the loader is cleared in the finally block, even if mapping throws.
                if (isCondition) {
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);
                    if (isLoad) {
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                    }
                }
                // The org's invoice item config decides in goodsMapping whether the new mapping
                // path, the completion path or neither runs.
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());
                // 开票项映射
                goodsMapping(bills, billNos, pushGoodsInfoData, billVo.getCondition(), bills.get(0).getOrgId(), invItemConfig);
            } finally {
                //物料加载工具类清除
                MaterialInfoUtil.clear();
            }

            // Elapsed milliseconds from the start through goods mapping are logged.
            long goodsMatchTime = System.currentTimeMillis();
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - startTime));
            // Per-bill suffix of originbillseq. It starts at 1000 and grows only for bills that
            // are saved, so the first new bill gets prefix plus 1000 and the next gets prefix plus
            // 1001.
            int serialNo = 1000;
            // 单据来源为5或7时走扫码开票
            boolean billFromScan = false;
            // Shared prefix for the batch, "100_" plus a batch number plus "_", which the serial
            // suffix makes distinct per bill within the request.
            String billSerialNo = "100_" + UUID.getBatchNumber() + '_';
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Invoice type rules for the org, limited to sourcetype 0 and ordered by priority
            // ascending, then ctrlstrategy descending; matchInvoiceType receives them in this
            // order.
            QFilter qFilter = ImcBaseDataHelper.getInvoiceTypeManage(billVo.getOrgId()).and("sourcetype", "=", "0");
            DynamicObject[] invoiceTypeManage = BusinessDataServiceHelper.load(
                    "bdm_invoicetype_manage",
                    String.join(",", "filter_tag", "invoicetype"),
                    qFilter.toArray(),
                    String.format("%s asc, %s desc", "priority", "ctrlstrategy"));

            // Drawer strategies are loaded once per batch. An unsaved bdm_drawer_strategy with
            // drawerstrategy "1,1,1" is passed to matchDrawer alongside them.
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(billVo.getOrgId());
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
            // Shared across bills, so RedInfoHelper.checkInfoCode sees the info codes handled for
            // earlier bills of this batch.
            HashMap<String, String> infoCodeMap = Maps.newHashMapWithExpectedSize(bills.size());
            // Second pass: each bill becomes a new record or, when it already exists, only has its
            // auto-invoice keys collected.
            for (BillVo bill : bills) {
                // The current buyer name, address and bank are kept as the ori values, and the
                // calling system code becomes the bill's source system.
                bill.setOriBuyerName(bill.getBuyerName());
                bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
                bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
                bill.setSystemSource(requestVo.getBusinessSystemCode());
                // A blank source defaults to "2". Sources "5" and "7" switch automatic issuing
                // off, and any such bill routes the whole batch to the scan-link response after
                // saving.
                if (StringUtils.isBlank(bill.getBillSource())) {
                    bill.setBillSource("2");
                } else if ("5".equals(bill.getBillSource()) || "7".equals(bill.getBillSource())) {
                    bill.setAutoInvoice(0);
                    billFromScan = true;
                }

                // Runs for existing bills too, before the skip below, so the length limits and
                // name replacement apply to every bill.
                saveOriginalItemData(bill);
                // For existing bills only warpDataByAutoInvoice runs, against the stored record
                // with the same billno. Conversion and validation are skipped.
                if (updateNo.contains(bill.getBillNo())) {
                    // 已存在的单据只处理自动开票标记
                    for (DynamicObject dynamicObject : updateList) {
                        if (dynamicObject.getString("billno").equals(bill.getBillNo())) {
                            warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicObject);
                        }
                    }
                    continue;
                }

                // 查询销方企业信息
                DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle(
                        "bdm_enterprise_baseinfo",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                        new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
                // The seller tax number must exist as a bdm_enterprise_baseinfo number; the full
                // record is passed to validBillSeller.
                if (null == enterpriseBaseInfoDynamicObject) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "BillPushServiceImpl_4", "imc-sim-webapi")
                                    , bill.getBillNo(), bill.getSellerTaxpayerId()));
                }
                //匹配开票需要的字段
                String originalDrawer = bill.getDrawer();
                // 用于匹配开票人、收款人、复核人
                DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(bill,
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                // matchDrawer fills drawer, payee and reviewer on a throwaway record built from
                // the bill, and they are copied back. A blank matched drawer falls back to the
                // drawer sent in the request.
                billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
                bill.setDrawer(originalBill.getString("drawer"));
                bill.setPayee(originalBill.getString("payee"));
                bill.setReviewer(originalBill.getString("reviewer"));
                if (StringUtils.isBlank(bill.getDrawer())) {
                    LOGGER.info(ResManager.loadKDString("drawerMatchNobody未匹配到开票人用接口推入的开票人", "BillPushServiceImpl_5", "imc-sim-webapi"));
                    bill.setDrawer(originalDrawer);
                }
                // The invoice type is matched from the rules loaded above before validation, so
                // the validators see the matched type.
                billMatchHelper.matchInvoiceType(bill, invoiceTypeManage);
                // 单据信息校验
                BillCheckProcessDto process = new BillCheckProcessDto(bill.getAutoInvoice() == 1);
                // Validators run in a fixed order and the first failed result is returned.
                // BillCheckProcessDto carries whether the bill is auto-invoiced. validSpecialType
                // returns no result to check.
                ApiResult validResult = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, process);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                validResult = BillValidaterHelper.validAllEDeduction(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //特殊类型校验
                BillValidaterHelper.validSpecialType(bill);
                validResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                validResult = BillValidaterHelper.validBillSeller(bill, enterpriseBaseInfoDynamicObject, sellerInvoiceSetting, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                validResult = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //过滤所有明细折扣行
                List<BillDetailVo> details;
                // Bill-level deduction checks. The absolute total must not be below the absolute
                // deduction; for example, a total of 100 with a deduction of 120 fails.
                if (bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
                    if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillPushServiceImpl_5", "imc-sim-webapi"),
                                        bill.getBillNo()));
                    }
                    // Lines with lineProperty 1 are left out. Among the rest, deductions must be
                    // all filled or all empty: lines with 5 and 0 are rejected, while 5 and 3, or
                    // 0 and 0, pass.
                    details = bill.getBillDetail()
                            .stream()
                            .filter(f -> Integer.parseInt("1") != f.getLineProperty())
                            .collect(Collectors.toList());
                    //多行明细时，扣除额必须每行都填写或都不填写
                    if (details.stream().anyMatch(a -> MathUtils.isNullOrZero(a.getDeduction()))
                            && details.stream().anyMatch(a -> !MathUtils.isNullOrZero(a.getDeduction()))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]多行明细扣除额时，必须每行都填写扣除额",
                                        "BillPushServiceImpl_6", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }
                // 处理整单折扣，并且将整单折扣逻辑并入发票明细中
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    // billProperty is 1 for a total of zero or more and -1 for a negative total.
                    // processBillAllDiscount, setInfoCode and warpDataByAutoInvoice all branch on
                    // it, so it must be set before them.
                    bill.setBillProperty(1);
                } else {
                    bill.setBillProperty(-1);
                }
                // May insert discount lines into billDetail and rewrite the bill's amount totals.
                processBillAllDiscount(bill);
                // The bill tax rate comes from the first detail row, which stays first because
                // discount lines are only inserted after their source row.
                bill.setTaxRate(bill.getBillDetail().get(0).getTaxRate());

                // Label passed to checkInfoCode: the red confirm wording for types accepted by
                // isEtcInvoice or for ele-paper bills, otherwise the red info wording.
                String billName = (InvoiceUtils.isEtcInvoice(bill.getInvoiceType())
                        || AllEleAuthHelper.isElePaper(bill.getIsElePaper())) ? "红字确认单" : "红字信息表";
                // 全电负数自动开票且未传红字确认单编号时，按原蓝票生成红字确认单
                setInfoCode(bill);
                // setInfoCode runs first, so an info code it creates is in place when
                // checkInfoCode resolves the red document. A null result selects the else branch
                // below.
                DynamicObject redInfoOrRedConfirmBill = RedInfoHelper.checkInfoCode(bill, bill.getOrgId(), infoCodeMap, billName);
                // A blank special type defaults to "00", which falls to the default case of the
                // switch below.
                if (StringUtils.isBlank(bill.getSpecialType())) {
                    bill.setSpecialType("00");
                }

                // validAllESpecial runs after the default is set, so it always sees a non-blank
                // special type.
                validResult = BillValidaterHelper.validAllESpecial(bill);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // The bean is converted into a new record. itemcount mirrors the item rows, and
                // the id is generated now so that the record's pk exists when
                // warpDataByAutoInvoice collects it.
                DynamicObject dynamicBill = DynamicObjectUtil.bean2DynamicObject(bill,
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                dynamicBill.set("itemcount", dynamicBill.getDynamicObjectCollection("sim_original_bill_item").size());
                dynamicBill.set("id", DBServiceHelper.genGlobalLongId());
                //扩展json
                setExtJsonData(bill, dynamicBill);

                // Special types E06, E03 and E05 copy their extra bean onto the record. E04 keeps
                // the freights rows, and every other type clears them.
                switch (dynamicBill.getString("specialtype")) {
                    case "E06":
                        DynamicObjectUtil.bean2DynamicObject(bill.getEstateLeaseInfo(), dynamicBill);
                        break;
                    case "E03":
                        DynamicObjectUtil.bean2DynamicObject(bill.getBuildInfo(), dynamicBill);
                        break;
                    case "E05":
                        DynamicObjectUtil.bean2DynamicObject(bill.getEstateSaleInfo(), dynamicBill);
                        break;
                    case "E04":
                        break;
                    default:
                        dynamicBill.getDynamicObjectCollection("freights").clear();
                        break;
                }
                // For all-electronic types with a red document, the blue invoice number, original
                // issue time, blue type, red reason and initiator come from that document. A
                // different blue number in the request throws KDBizException, which the outer
                // catch returns as a failure.
                if (null != redInfoOrRedConfirmBill && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                    dynamicBill.set("salerorbuyer", this.getSalerOrBuyer(redInfoOrRedConfirmBill));

                    String originalinvoiceno = redInfoOrRedConfirmBill.getString("originalinvoiceno");
                    if (StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                        if (!originalinvoiceno.equals(bill.getBlueinvoiceNo())) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s的待红冲发票号码与红字信息表%2$s的待红冲发票号码不一致"
                                    , "BillPushServiceImpl_7", "imc-sim-webapi"), bill.getBillNo(), bill.getInfoCode()));
                        }
                    }
                    dynamicBill.set("blueinvoiceno", originalinvoiceno);
                    dynamicBill.set("originalissuetime", redInfoOrRedConfirmBill.get("originalissuetime"));
                    //单据的蓝字发票类型改为红字信息表的原发票种类
                    dynamicBill.set("blueinvoicetype", redInfoOrRedConfirmBill.getString("originalinvoicetype"));
                    // The stored red reason code is translated to the bill's code set through
                    // RedConfirmBillRedReasonEnum.
                    String redReason = redInfoOrRedConfirmBill.getString("redreason");
                    dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redReason));
                } else {
                    // Without a red document, the request's blue code and number are used.
                    // Initiator and red reason are defaulted only when blank, so values set from
                    // extJson remain.
                    dynamicBill.set("blueinvoicecode", bill.getBlueinvoiceCode());
                    dynamicBill.set("blueinvoiceno", bill.getBlueinvoiceNo());
                    // 若全电发票未传输该参数，则默认发起方为销方
                    if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && StringUtils.isBlank(dynamicBill.getString("salerorbuyer"))) {
                        dynamicBill.set("salerorbuyer", "0");
                    }
                    if (StringUtils.isBlank(dynamicBill.getString("redreason"))) {
                        dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                    }

                }
                //按原蓝票补全蓝票类型和开票时间
                String blueInvoiceCode = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoicecode"));
                // Code and number are trimmed, and the lookup runs only when a number exists. It
                // fills type and issue time only where they are still blank, so values from the
                // red document take precedence.
                String blueInvoiceNo = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoiceno"));
                if (StringUtils.isNotEmpty(blueInvoiceNo)) {
                    QFilter blueInvoiceFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", TYPE_TIME_SELECT_PROPERTIES, blueInvoiceFilter.toArray());
                    if (invoice != null) {
                        if (StringUtils.isBlank(dynamicBill.get("blueinvoicetype"))) {
                            dynamicBill.set("blueinvoicetype", invoice.get("invoicetype"));
                        }
                        if (StringUtils.isBlank(dynamicBill.get("originalissuetime"))) {
                            dynamicBill.set("originalissuetime", invoice.get("issuetime"));
                        }
                    }
                }
                // 清除重复推送缓存
                CacheHelper.remove("sim_repeat_push_bill_id_" + bill.getBillNo());
                // Parses the date strings, and the first bad format returns a failure. An
                // originalIssueTime sent in the request overwrites any value filled above.
                ApiResult errorResult = checkBillDate(bill, dynamicBill);
                if (errorResult != null) {
                    return errorResult;
                }
                // setOldPk works on the finished record. bizcontroltype is looked up only when an
                // issue business type is given.
                BillValidResultController.setOldPk(dynamicBill);
                if (!StringUtils.isEmpty(bill.getIssueBizType())) {
                    Object bizControlId = IssuePolicyHelper.getIssueBizControl(bill.getIssueBizType(), DynamicObjectUtil.getDynamicObjectLongValue(dynamicBill.get("orgid")));
                    dynamicBill.set("bizcontroltype", bizControlId);
                }
                // Must follow the id generation above, because the pk it adds to the sets is that
                // id. A failure result aborts the batch.
                errorResult = warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicBill);
                if (errorResult != null) {
                    return errorResult;
                }
                // The surplus amounts start equal to the full invoice amount and total tax.
                dynamicBill.set("createdate", new Date());
                dynamicBill.set("originbillseq", billSerialNo + serialNo);
                dynamicBill.set("surplusamount", dynamicBill.get("invoiceamount"));
                dynamicBill.set("surplustax", dynamicBill.get("totaltax"));

                // New records start in the bill status mapped from "2", with billsourcetype "A"
                // and producttype defaulting to "1".
                dynamicBill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "2"));
                dynamicBill.set("billsourcetype", "A");
                String productType = dynamicBill.getString("producttype");
                if (StringUtils.isBlank(productType)) {
                    dynamicBill.set("producttype", "1");
                }
                // setCreator throws MsgException when the named user is missing, and the outer
                // catch returns it.
                setCreator(bill, dynamicBill);
                //根据设置规则确定单据的计税组织
                IssueInvoiceService.updateTaxOrg(dynamicBill);
                // Only now is the bill number added to billNos, so validBillCommon on later bills
                // in the batch receives it.
                saveList.add(dynamicBill);
                serialNo++;
                billNos.add(bill.getBillNo());
            }
            // Drops any null key so the load in executeAutoIssueInvoice gets only real ids.
            autoInvoice.removeIf(Objects::isNull);
            autoMerge.removeIf(Objects::isNull);

            // dealPushArFields and matchAll run over all new records before the single save call.
            // Updates of existing records follow the insert.
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[0]));
            if (CollectionUtils.isNotEmpty(saveList)) {
                billMatchHelper.matchAll(saveList,"0");
                ImcSaveServiceHelper.save(saveList);
            }
            // Existing records are updated as BillValidResultController returned them, after the
            // new records are saved.
            if (CollectionUtils.isNotEmpty(updateList)) {
                ImcSaveServiceHelper.update(updateList);
            }
            LOGGER.info("autoInvoice size:" + autoInvoice.size());
            // Scan sources return the link found under url_link in the scan service response, and
            // skip auto issuing. A non-success code returns the service description as the
            // failure.
            if (billFromScan) {
                MsgResponse msgResponse = ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[0]), requestVo.getBusinessSystemCode());
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"),
                            jsonObject.getString("url_link"));
                }
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), msgResponse.getDescription());
            } else {
                // Issuing happens only after the save above, because executeAutoIssueInvoice
                // reloads the bills by pk.
                executeAutoIssueInvoice(autoInvoice, autoMerge);
            }
            LOGGER.info("开票申请单推送成功");

            // The success result carries no data on the non-scan path, whether or not auto issuing
            // ran.
            return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"), null);
        } catch (MsgException msgException) {
            // MsgException keeps its own code, or falls back to the generic error code when that
            // is empty. The tax-control tail-difference code gets a longer message built around
            // the exception's text.
            LOGGER.error("开票申请单推送异常MsgException ", msgException);
            String errorMsg1;
            if ("singleMoreThanTaxControl".equals(msgException.getErrorCode())) {
                errorMsg1 = String.format(ResManager.loadKDString("%s 单据存在明细超过税控尾差，请调整数据后开票。"
                        , "BillPushServiceImpl_9", "imc-sim-webapi"), msgException.getErrorMsg());
            } else {
                errorMsg1 = msgException.getErrorMsg();
            }
            return ResponseVo.fail(StringUtils.isEmpty(msgException.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : msgException.getErrorCode(), errorMsg1);
        } catch (KDBizException e) {
            // Business exceptions pass their message through unchanged. Other exceptions are
            // logged and wrapped with a retry hint. Both reach the fail result after the finally
            // block.
            errorMsg = e.getMessage();
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            errorMsg = String.format(ResManager.loadKDString("推送异常，请稍后重试 %s", "BillPushServiceImpl_10", "imc-sim-webapi"),e.getMessage());
        } finally {
            // Runs on every exit after the lock was created, including early returns and caught
            // exceptions.
            if (lock != null) {
                lock.unlock();
            }
        }
        // Reached only from the KDBizException and generic Exception branches.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
    }
    // 全电负数自动开票且未传红字确认单编号时，按原蓝票生成红字确认单并回填编号
    private void setInfoCode(BillVo billVo) {
        // A red confirm bill is created only for a negative, auto-invoiced, all-electronic bill
        // that has no info code. Each unmet condition returns with the bill unchanged.
        if (billVo.getBillProperty() != -1) {
            return;
        }
        if (billVo.getAutoInvoice() != 1) {
            return;
        }
        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            return;
        }
        if (StringUtils.isNotEmpty(billVo.getInfoCode())) {
            return;
        }
        // At least one of blue code and number is required. The lookup trims both, so a blank code
        // is matched as an empty original code.
        if (StringUtils.isEmpty(billVo.getBlueinvoiceCode()) && StringUtils.isEmpty(billVo.getBlueinvoiceNo())) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票发票代码号码必填，否则无法开票"
                    , "BillPushServiceImpl_11", "imc-sim-webapi"), billVo.getBillNo()));
        }
        QFilter blueFilter = new QFilter("originalinvoicecode", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceCode()));
        blueFilter.and("originalinvoiceno", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceNo()));
        //校验是否存在
        DynamicObject redConfirms = BusinessDataServiceHelper.loadSingle(
                "sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false),
                blueFilter.toArray());
        // An existing confirm bill for the same blue invoice throws, asking the caller to send its
        // number instead of creating a second one.
        if (redConfirms != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票发票代码号码：%2$s，已经生成了红字确认单，请填写确认单编号"
                    , "BillPushServiceImpl_12", "imc-sim-webapi"), billVo.getBillNo(), billVo.getBlueinvoiceNo()));
        }
        // The new confirm bill uses the INVOICE_ERR reason and the bill number. Its number becomes
        // the bill's info code, which checkInfoCode then resolves.
        DynamicObject redConfirmObj = RedConfirmBillHelper.createRedConfirmByBlue(billVo.getBlueinvoiceCode(),
                billVo.getBlueinvoiceNo(),
                RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode(),
                billVo.getBillNo(),
                UUID.randomUUID());
        billVo.setInfoCode(redConfirmObj.getString("number"));
    }

    // 设备类型为8且未传终端号时，默认设备使用默认终端
    private void setDefaultTerminalNo(BillVo billVo, SaleInfo saleInfo, DynamicObject equipmentDynamicObject) {
        // Only for equipment type "8": a blank terminal number is filled with the seller's default
        // terminal when the chosen device is the seller's default device. Any other device keeps
        // its blank terminal.
        if (!"8".equals(equipmentDynamicObject.getString("equipmenttype"))) {
            return;
        }
        String terminalNo = billVo.getTerminalNo();
        if (StringUtils.isBlank(terminalNo)
                && saleInfo.getDefaultDev().equals(billVo.getDeviceNo())) {
            billVo.setTerminalNo(saleInfo.getDefaultTerminal());
        }

    }

    /**
     * Spreads a whole-bill discount by inserting one discount line after each lineProperty 2 row
     * not already followed by a lineProperty 1 row, then rewrites the bill totals. Shares are
     * proportional to each row's amount, or to its tax-inclusive amount when includeTaxFlag is 1,
     * over the sum of rows not already line-discounted. They are truncated to cents, and the
     * leftover is spread at the end. Throws MsgException for negative bills, when no base amount
     * remains, when the discount reaches the base, or when no row can take a share.
     */
    public void processBillAllDiscount(BillVo bill) {
        // 如果整单折扣为空或者0，直接返回
        if (MathUtils.isZero(bill.getBillDiscountAmount())) {
            return;
        }

        if (bill.getBillProperty() == -1) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("负数单据不能有整单折扣行", "BillPushServiceImpl_13", "imc-sim-webapi"));
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        // 计算包含折扣、折扣行的含税金额
        BigDecimal includeTaxAmount = BigDecimal.ZERO;
        // 除折扣行及被折扣行外的不含税金额
        BigDecimal billTotalAmount = BigDecimal.ZERO;
        // 除折扣行及被折扣行外的含税金额
        BigDecimal billIncludeTaxAmount = BigDecimal.ZERO;

        // 整单折扣始终为负值，两位小数，余额才能按0.01均摊完
        if (!MathUtils.bigDecimalIsNegativeValue(bill.getBillDiscountAmount())) {
            bill.setBillDiscountAmount(bill.getBillDiscountAmount().negate());
        }
        // After being made negative, the discount is rounded half-up to cents, so 10.005 becomes
        // -10.01 and the 0.01 steps at the end can reach zero exactly.
        bill.setBillDiscountAmount(bill.getBillDiscountAmount().setScale(2, RoundingMode.HALF_UP));
        BigDecimal surplusAllDiscountAmount = bill.getBillDiscountAmount();

        // 计算除折扣行及被折扣行外的明细金额，用于后面的校验以及折扣行计算
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);

            // 为保证行折扣的兼容性，当前行是否进行了折扣
            boolean hasZKItem = false;
            // 下一行有值，且LineProperty值为1
            if (i < bill.getBillDetail().size() - 1 && bill.getBillDetail().get(i + 1) != null && 1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                hasZKItem = true;
            }
            // 只有非折扣行，才需要进行后续操作
            if (detail.getLineProperty() != 1 && !(detail.getLineProperty() == 2 && hasZKItem)) {
                billTotalAmount = detail.getAmount().add(billTotalAmount);
                billIncludeTaxAmount = detail.getIncludeTaxAmount().add(billIncludeTaxAmount);
            }
        }
        // A zero base means every row already carries a line discount, so there is nothing to
        // spread over.
        if (MathUtils.isZero(billTotalAmount)) {
            throw new MsgException(ResManager.loadKDString("整单折扣金额填写有误，明细已有折扣行，无法整单折扣", "BillPushServiceImpl_14", "imc-sim-webapi"));
        }
        // The base is reduced by the bill deduction, and the discount's absolute value must stay
        // below it. For example, a base of 300 with a deduction of 50 allows at most 249.99.
        if (bill.getIncludeTaxFlag() == 0) {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billTotalAmount = billTotalAmount.subtract(bill.getDeduction());
            }
            // 总的折扣金额不能大于等于发票总金额
            if (bill.getBillDiscountAmount().negate().compareTo(billTotalAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s"
                        , "BillPushServiceImpl_15", "imc-sim-webapi"), bill.getBillNo(), billTotalAmount));
            }
        } else {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billIncludeTaxAmount = billIncludeTaxAmount.subtract(bill.getDeduction());
            }
            // 总的折扣金额不能大于等于发票总金额
            if (bill.getBillDiscountAmount().negate().compareTo(billIncludeTaxAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s"
                        , "BillPushServiceImpl_15", "imc-sim-webapi"), bill.getBillNo(), billIncludeTaxAmount));
            }
        }

        // key是需要新增的折扣行的行号；value是所有新增的折扣行
        Map<Integer, BillDetailVo> discountItems = new HashMap<>();

        // The second pass numbers every row, sums the rounded amounts and inserts discount lines.
        // The discountItems key is the new row's index, and because rows are only inserted after
        // the current row, earlier keys keep pointing at their discount lines.
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            detail.setDetailRowNo(i);

            // 为保证行折扣的兼容性，当前行是否进行了行折扣
            boolean hasZKItem = false;
            // 下一行有值，且LineProperty值为1
            if (i < bill.getBillDetail().size() - 1 && bill.getBillDetail().get(i + 1) != null && 1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                hasZKItem = true;
            }
            totalAmount = totalAmount.add(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
            totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
            includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));
            // A lineProperty 2 row without its own discount line gets a share. Example without tax
            // included: base 300, rows of 100 and 200, rate 0.13, discount -10.00. The 100 row
            // gets 100/300 × -10 = -3.333…, truncated to -3.33 with tax -0.43; the 200 row gets
            // -6.66 with tax -0.87. The remainder -10 + 3.33 + 6.66 = -0.01 is left for the final
            // loop.
            if (detail.getLineProperty() == 2 && !hasZKItem) {
                BillDetailVo discountLine;
                String itemTaxRate = detail.getTaxRate();
                // Tax-inclusive case: the share is taken from the row's tax-inclusive amount over
                // billIncludeTaxAmount. When the row has a deduction, notIncludeTaxConvertToHs of
                // amount minus deduction is subtracted first. The ratio keeps 100 decimals and
                // ROUND_DOWN then truncates toward zero. The net amount is share / (1 + rate),
                // rounded half-up, and the tax is the difference; a share of -10.00 at 0.13 gives
                // -8.85 and -1.15.
                if (bill.getIncludeTaxFlag() == 1) {
                    BigDecimal includeBigDecimal = detail.getIncludeTaxAmount();
                    if (!MathUtils.isZero(detail.getDeduction())) {
                        // 有扣除额时调整参与分摊的含税金额
                        BigDecimal bigDecimal = MathUtils.notIncludeTaxConvertToHs(detail.getAmount().subtract(detail.getDeduction()), new BigDecimal(detail.getTaxRate()));
                        includeBigDecimal = includeBigDecimal.subtract(bigDecimal);
                    }

                    // 折扣行含税金额按比例分摊，截断到两位小数
                    BigDecimal discountTaxAmount = includeBigDecimal.divide(billIncludeTaxAmount, 100, BigDecimal.ROUND_HALF_UP)
                            .multiply(bill.getBillDiscountAmount()).setScale(2, BigDecimal.ROUND_DOWN);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
                    // 不含税折扣金额四舍五入
                    BigDecimal discountAmount = discountTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(itemTaxRate)), 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal discountTax = discountTaxAmount.subtract(discountAmount);
                    discountLine = new BillDetailVo(detail.getGoodsName(), discountTaxAmount, detail.getTaxRate(), discountTax,
                            detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                } else {
                    // Net case: the share base is the row amount less its own deduction, over
                    // billTotalAmount, which the bill deduction already reduced. The ratio keeps
                    // 100 decimals before ROUND_DOWN truncates toward zero. Tax is share × rate,
                    // rounded half-up.
                    BigDecimal amount = detail.getAmount();
                    if (!MathUtils.isZero(detail.getDeduction())) {
                        amount = amount.subtract(detail.getDeduction());
                    }
                    // 折扣行的不含税金额按比例分摊，截断到两位小数
                    BigDecimal discountAmount = amount
                            .divide(billTotalAmount, 100, BigDecimal.ROUND_HALF_UP)
                            .multiply(bill.getBillDiscountAmount()).setScale(2, BigDecimal.ROUND_DOWN);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
                    BigDecimal discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    discountLine = new BillDetailVo(detail.getGoodsName(), discountAmount, detail.getTaxRate(), discountTax,
                            detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                }
                // 折扣行需要插入到对应行的下一行
                discountItems.put(i + 1, discountLine);
                discountLine.setDetailRowNo(i + 1);
                // The new line goes right after its source row, and i is advanced past it so the
                // loop continues with the next original row. Its amounts join the running totals.
                bill.getBillDetail().add(i + 1, discountLine);
                i++;
                //累加折扣行，用于后面的数据校验
                totalAmount = totalAmount.add(discountLine.getAmount());
                totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
            }
        }
        // Fails when no row qualified for a discount line, for example when every counted row has
        // lineProperty 0, even though the base was non-zero.
        if (discountItems.isEmpty()) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号 %s 整单折扣没有可分摊的被折扣行"
                    , "BillPushServiceImpl_44", "imc-sim-webapi"), bill.getBillNo()));
        }
        // 将剩余的折扣金额均摊到折扣行上
        while (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) != 0) {
            List<BillDetailVo> billDetails = bill.getBillDetail();
            Set<Map.Entry<Integer, BillDetailVo>> entries = discountItems.entrySet();
            for (Map.Entry<Integer, BillDetailVo> entry : entries) {
                BillDetailVo billDetailVo = billDetails.get(entry.getKey());
                billDetailVo.setIncludeTaxAmount(billDetailVo.getIncludeTaxAmount().subtract(InvoiceConstant.DIFF_01));
                billDetailVo.setAmount(billDetailVo.getAmount().subtract(InvoiceConstant.DIFF_01));
                // remainAmount follows the tax-inclusive amount when includeTaxFlag is 1, and the
                // net amount otherwise.
                billDetailVo.setRemainAmount(bill.getIncludeTaxFlag() == 1 ? billDetailVo.getIncludeTaxAmount() : billDetailVo.getAmount());
                includeTaxAmount = includeTaxAmount.subtract(InvoiceConstant.DIFF_01);
                // 累积到总金额，方便后续校验
                totalAmount = totalAmount.subtract(InvoiceConstant.DIFF_01);
                // 扣除已均摊的折扣金额
                surplusAllDiscountAmount = surplusAllDiscountAmount.add(InvoiceConstant.DIFF_01);
                if (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
        }
        // 计算完整的发票金额
        bill.setIncludeTaxAmount(includeTaxAmount);
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTaxAmount);
        bill.setOriginalIncludeTaxAmount(includeTaxAmount);

    }

    /**
     * Maps the creator name to a bos_user id by exact name match. A name with no user throws
     * MsgException, and a blank name sets the creator field to null.
     */
    private void setCreator(BillVo billVo, DynamicObject dynamicBill) {
        // 按名称匹配制单人，未传时置空
        if (!StringUtils.isEmpty(billVo.getCreator())) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter("name", "=", billVo.getCreator()).toArray());
            if (user == null) {
                throw new MsgException(String.format(ResManager.loadKDString("创建人(制单人) %s 不存在，请前往'基础服务'-'人员管理'中新增"
                        , "BillPushServiceImpl_16", "imc-sim-webapi"), billVo.getCreator()));
            }
            dynamicBill.set("creator", user.getPkValue());
        } else {
            dynamicBill.set("creator", null);
        }
    }

    /**
     * Reloads both key sets as full sim_original_bill records in one query. If any item of any
     * bill lacks goodscode, it throws MsgException before either issue call. Otherwise it issues
     * the autoInvoice bills and the autoMerge bills in two separate calls whose last flag differs.
     */
    public void executeAutoIssueInvoice(Set<Object> autoInvoice, Set<Object> autoMerge) {
        ArrayList<Object> pkValueList = new ArrayList<>(autoInvoice);
        pkValueList.addAll(autoMerge);
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkValueList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject billItem : dynamicObjectCollection) {
                if (StringUtils.isBlank(billItem.getString("goodscode"))) {
                    throw new MsgException(ResManager.loadKDString("税收分类编码不能为空，或开票名称未能匹配到开票项", "BillPushServiceImpl_17", "imc-sim-webapi"));
                }
            }
            // itemcount is refreshed from the reloaded rows before issuing.
            bill.set("itemcount", dynamicObjectCollection.size());
        }
        LOGGER.info("BillPush bills length:" + bills.length);
        // Each call gets only the loaded bills whose pk is in its own set, so an empty set skips
        // its call.
        if (autoInvoice.size() > 0) {
            IssueInvoiceControlHelper.issueInvoice(Arrays.stream(bills).filter(bill -> autoInvoice.contains(bill.getPkValue())).toArray(DynamicObject[]::new), 1, false, false);
        }
        if (autoMerge.size() > 0) {
            IssueInvoiceControlHelper.issueInvoice(Arrays.stream(bills).filter(bill -> autoMerge.contains(bill.getPkValue())).toArray(DynamicObject[]::new), 1, false, true);
        }

    }


    /**
     * Parses each optional date string with yyyy-MM-dd and returns the failure for the first one
     * that does not parse, or null when all pass. A blank bill date becomes the current time;
     * other blank dates are left as they are. The formatter is created per call because
     * SimpleDateFormat keeps mutable state between parses.
     */
    private ApiResult checkBillDate(BillVo bill, DynamicObject dynamicBill) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            try {
                dynamicBill.set("billdate", simpleDateFormat.parse(bill.getBillDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_18", "imc-sim-webapi")
                                , bill.getBillNo(), bill.getBillDate()));
            }
        } else {
            dynamicBill.set("billdate", new Date());
        }
        if (StringUtils.isNotBlank(bill.getContractDate())) {
            try {
                dynamicBill.set("contractdate", simpleDateFormat.parse(bill.getContractDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_19", "imc-sim-webapi")
                                , bill.getBillNo(), bill.getContractDate()));
            }
        }
        if (StringUtils.isNotBlank(bill.getExchangeDate())) {
            try {
                dynamicBill.set("exchangedate", simpleDateFormat.parse(bill.getExchangeDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应汇率日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_20", "imc-sim-webapi")
                                , bill.getBillNo(), bill.getExchangeDate()));
            }
        }
        if (StringUtils.isNotBlank(bill.getOriginalIssueTime())) {
            try {
                dynamicBill.set("originalissuetime", simpleDateFormat.parse(bill.getOriginalIssueTime()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应待冲蓝票日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_21", "imc-sim-webapi")
                                , bill.getBillNo(), bill.getOriginalIssueTime()));
            }
        }
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getStartLeaseDate())) {
            try {
                dynamicBill.set("startleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getStartLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]租赁期起日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_22", "imc-sim-webapi")
                                , bill.getBillNo(), bill.getEstateLeaseInfo().getStartLeaseDate()));
            }
        }
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getEndLeaseDate())) {
            try {
                dynamicBill.set("endleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getEndLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]租赁期止日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_23", "imc-sim-webapi")
                                , bill.getBillNo(), bill.getEstateLeaseInfo().getEndLeaseDate()));
            }
        }
        return null;
    }

    /**
     * Sorts a bill's pk into autoMerge or autoInvoice. For negative auto-invoiced bills it first
     * checks the red invoice prerequisites and prefixes the remark. Returns a fail result or null.
     * Bills that are not auto-invoiced, or have source "5", get an empty splitrule and join
     * neither set.
     */
    private ApiResult warpDataByAutoInvoice(Set<Object> autoInvoice, Set<Object> autoMerge, BillVo bill, DynamicObject dynamicBill) {
        // Unless the config value equals "1", autoMerge 1 requires autoInvoice 1; for example,
        // autoMerge 1 with autoInvoice 0 fails here.
        boolean allowPush = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH));
        if (!allowPush && bill.getAutoMerge() == 1 && bill.getAutoInvoice() != 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_IS_AUTO.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]的自动合并标志为合并时，自动开票标记需标记为自动开票状态"
                            , "BillPushServiceImpl_24", "imc-sim-webapi"), bill.getBillNo()));
        }
        // Source "7" bills arrive here with autoInvoice already set to 0 by processer, so they
        // also take the else branch.
        if (bill.getAutoInvoice() == 1 && !"5".equals(bill.getBillSource())) {

            // Negative bills: special invoice types need info code, blue code and blue number
            // unless the applicant is the seller. Other types need blue code and number, except
            // all-electronic types.
            if (bill.getAutoInvoice() == 1 && bill.getBillProperty() == -1) {
                if (InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())) {
                    if (!RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getApplicant())) {
                        if (StringUtils.isBlank(bill.getInfoCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]负数专用发票红字信息表为空，不能自动开票"
                                            , "BillPushServiceImpl_25", "imc-sim-webapi"), bill.getBillNo()));
                        }
                        if (StringUtils.isBlank(bill.getBlueinvoiceCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票代码为空，不能自动开票"
                                            , "BillPushServiceImpl_26", "imc-sim-webapi"), bill.getBillNo()));
                        }
                        if (StringUtils.isBlank(bill.getBlueinvoiceNo())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票号码为空，不能自动开票"
                                            , "BillPushServiceImpl_27", "imc-sim-webapi"), bill.getBillNo()));
                        }
                    }
                } else {
                    if (StringUtils.isBlank(bill.getBlueinvoiceCode()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票代码为空"
                                        , "BillPushServiceImpl_28", "imc-sim-webapi"), bill.getBillNo()));
                    } else if (StringUtils.isBlank(bill.getBlueinvoiceNo()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票号码为空"
                                        , "BillPushServiceImpl_29", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }
                //校验冲红金额
                QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode())
                        .and("invoiceno", "=", bill.getBlueinvoiceNo());
                // Red amount check: the absolute bill total and total tax must not exceed the blue
                // invoice's remainredamount and canredtaxamount; a total of -60 against 50
                // remaining fails. No check runs when the blue invoice is not found.
                String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
                DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields
                        , filter.toArray());
                if (null != vatObj) {
                    if (bill.getTotalAmount().abs().compareTo(vatObj.getBigDecimal("remainredamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]金额大于发票可红冲金额"
                                        , "BillPushServiceImpl_30", "imc-sim-webapi"), bill.getBillNo()));
                    }
                    if (bill.getTotalTaxAmount().abs().compareTo(vatObj.getBigDecimal("canredtaxamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]税额大于发票可冲红税额"
                                        , "BillPushServiceImpl_31", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }
                // The remark is prefixed with the blue code and number. When a remark was sent,
                // the combined GBK length must stay within 230, and the message reports 230 minus
                // the prefix length as the room left. A blank remark becomes just the prefix, with
                // no length check.
                String firstRemark = String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s"
                        , "BillPushServiceImpl_32", "imc-sim-webapi"), bill.getBlueinvoiceCode(), bill.getBlueinvoiceNo());
                if (StringUtils.isBlank(bill.getRemark())) {
                    bill.setRemark(firstRemark);
                } else {
                    String inRemarkStr = bill.getRemark();
                    bill.setRemark(firstRemark.concat(inRemarkStr));
                    // 加上前缀后的备注GBK长度不能超过230
                    if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]红字发票备注长度超限,最大长度为%2$s"
                                        , "BillPushServiceImpl_33", "imc-sim-webapi"), bill.getBillNo(), 230 - GBKUtils.getGBKLength(firstRemark)));
                    }
                }
            }
            // The pk is read from dynamicBill, so for new bills the generated id must already be
            // set.
            if (bill.getAutoMerge() == 1) {
                autoMerge.add(dynamicBill.getPkValue());
            } else {
                autoInvoice.add(dynamicBill.getPkValue());
            }

        } else {
            // splitrule is blanked for bills that are not issued automatically.
            dynamicBill.set("splitrule", "");
        }
        return null;
    }

    /**
     * Finds the selling org from orgCode, or from the seller tax number when orgCode is blank. It
     * fills or cross-checks the seller tax number and name against the org's sale info, stores the
     * org id and, for types other than all-electronic, chooses the device. Throws MsgException on
     * a mismatch, a missing seller, an unknown device, a disabled device on an auto-invoiced bill,
     * or no device for an auto-invoiced bill.
     */
    private void warpOrgId(BillVo billVo, String businessSystemCode) {
        // 获取销方信息
        DynamicObject orgDynamicObject;
        SaleInfo saleInfo;
        if (StringUtils.isNotBlank(billVo.getOrgCode())) {
            // Org codes from business system code "KINGDEECLOUD" are third-party numbers and are
            // translated before the org lookup.
            if ("KINGDEECLOUD".equals(businessSystemCode)) {
                // 第三方组织编号转换为实际的组织编号
                billVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(billVo.getOrgCode()));
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(billVo.getOrgCode());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            // A blank tax number or name is filled from the org, and a differing one throws, so a
            // request cannot pair one org with another seller.
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                billVo.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
            } else if (!saleInfo.getSaleTaxNo().equals(billVo.getSellerTaxpayerId())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号%s与传入的销方税号不匹配"
                        , "BillPushServiceImpl_34", "imc-sim-webapi"), billVo.getOrgCode()));
            }
            if (StringUtils.isEmpty(billVo.getSellerName())) {
                billVo.setSellerName(saleInfo.getSaleName());
            } else if (!saleInfo.getSaleName().equals(billVo.getSellerName())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号%s与传入的销方税号不匹配"
                        , "BillPushServiceImpl_34", "imc-sim-webapi"), billVo.getOrgCode()));
            }
        } else {
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ApiErrCodeEnum.NON_SELLER_INFO.getMsg());
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(billVo.getSellerTaxpayerId());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
        }
        LOGGER.info(String.format("BillPush 传入的税号是：%s,orgCode是：%s,设备编号是：%s", billVo.getSellerTaxpayerId(), billVo.getOrgCode(), billVo.getDeviceNo()));

        // The org id is set before the early return, so all-electronic types get it even though
        // they skip device selection.
        billVo.setOrgId(orgDynamicObject.getLong("id"));
        //过滤全电票种
        if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            return;
        }
        DynamicObject equipmentDynamicObject = null;
        // A given device must exist for this seller's tax number. A disabled one (disen "0") is
        // rejected only when the bill is auto-invoiced.
        if (StringUtils.isNotBlank(billVo.getDeviceNo())) {
            equipmentDynamicObject = EquipmentUtil.getEquipmentDynamicObjectByDevNo(billVo.getDeviceNo(),
                    billVo.getSellerTaxpayerId());
            if (equipmentDynamicObject == null) {
                throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg());
            } else if (billVo.getAutoInvoice() == 1 && "0".equalsIgnoreCase(equipmentDynamicObject.getString("disen"))) {
                throw new MsgException(
                        String.format(ResManager.loadKDString("单据%1$s对应的设备%2$s已经被禁用"
                                , "BillPushServiceImpl_35", "imc-sim-webapi"), billVo.getBillNo(), billVo.getDeviceNo()));
            }
        } else {
            // 未传设备编号时，按配置取随机设备或默认设备
            String randomEq = ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT);
            // The configured default value skips random selection, and "ALL" selects among all
            // types. Any other value is read as JSON keyed by business system code, and a parse
            // failure or missing key leaves eqType null. The default device is used only when
            // eqType is null, so a non-null eqType with no active device leaves the bill without
            // one.
            String eqType = null;
            if (!CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT.getDefaultValue().equals(randomEq)) {
                if ("ALL".equalsIgnoreCase(randomEq)) {
                    eqType = "ALL";
                } else {
                    try {
                        JSONObject json = JSONObject.parseObject(randomEq);
                        eqType = json.getString(businessSystemCode);
                    } catch (Exception e) {
                        // 配置不是合法JSON时忽略
                    }
                }
                if (eqType != null) {
                    equipmentDynamicObject =
                            EquipmentUtil.getRandomActiveEquipmentByOrgDynamicObject(orgDynamicObject,
                                    eqType, billVo.getInvoiceType());
                }
            }
            if (eqType == null && equipmentDynamicObject == null) {
                equipmentDynamicObject =
                        EquipmentUtil.getDefaultEquipmentByOrgDynamicObject(orgDynamicObject);
            }
            // Only auto-invoiced bills need a device; other bills may be saved without one.
            if (equipmentDynamicObject == null && billVo.getAutoInvoice() == 1) {
                throw new MsgException(ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getCode(), ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg());
            }
            // The chosen device number is written back, and for type "8" devices the default
            // terminal may be filled in.
            if (equipmentDynamicObject != null) {
                billVo.setDeviceNo(equipmentDynamicObject.getString("equipmentno"));
                setDefaultTerminalNo(billVo, saleInfo, equipmentDynamicObject);
            }
        }
    }

    /**
     * Maps bill items to goods info for the org. Names and codes of all items are looked up once
     * through GoodsInfoCacheHelper. When ORGINAL_BILL_NEW is on, each item is matched on name or
     * code and otherwise through material mapping. When it is off but completion is on, only the
     * name and code fill runs. With both off nothing is mapped and the bill numbers are logged.
     */
    private static void goodsMapping(List<BillVo> bills, Set<String> billNos, Map<String, DynamicObject> pushGoodsInfoData, boolean isCondition, long orgId, Map<String, Object> invItemConfig) {
        Set<String> goodsNameSet = new HashSet<>(bills.size());
        Set<String> goodsCodeSet = new HashSet<>(bills.size());
        for (BillVo bill : bills) {
            List<BillDetailVo> billDetail = bill.getBillDetail();
            for (BillDetailVo billDetailVo : billDetail) {
                goodsNameSet.add(billDetailVo.getGoodsName());
                goodsCodeSet.add(billDetailVo.getGoodsCode());
            }
        }
        Map<String, DynamicObject> goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", orgId, goodsNameSet);
        Map<String, DynamicObject> goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number", orgId, goodsCodeSet);
        boolean completion = MaterialToGoodsInfoHelp.getCompletion(orgId);


        // The config value is compared through its string form, so only text equal to "true", in
        // any case, enables this path.
        if (null != invItemConfig && Boolean.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORGINAL_BILL_NEW.getValue())))) {
            UnitConversionHelp unitConversionHelp = new UnitConversionHelp();
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    // A blank material type is set to null before the helpers read it.
                    if (StringUtils.isBlank(detail.getMaterialType())) {
                        detail.setMaterialType(null);
                    }
                    // 先根据编码名称去映射开票项
                    if (GoodsInfoConstant.PushMatchRulesEnum.GOODS_INFO.getCode().equals(bill.getPushMatchRules()) || isCondition) {
                        // Name and code filling runs first under the GOODS_INFO rule or the
                        // condition flag, and a hit in either map ends the work for that item.
                        MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false);
                        if (goodsCodeMap.containsKey(detail.getGoodsCode()) || goodsNameMap.containsKey(detail.getGoodsName())) {
                            LOGGER.info(String.format("编号：%s，名称：%s 作为开票项映射成功", detail.getGoodsCode(), detail.getGoodsName()));
                            continue;
                        }
                    }
                    //处理物料映射
                    DynamicObject goodByMaterial;
                    // Otherwise material mapping runs: by material lookup when the condition flag
                    // is on, else from the preloaded pushGoodsInfoData. A match fills the item by
                    // the bill's fill rule and, under DEFAULT_MATERIAL, also converts units.
                    if (isCondition) {
                        goodByMaterial = MaterialToGoodsInfoHelp.getGoodInfoByMaterial(bill, detail.getGoodsCode(), detail.getGoodsName(), orgId);

                    } else {
                        goodByMaterial = MaterialToGoodsInfoHelp.getMappingGoodsInfo(detail, bill.getPushMatchRules(), pushGoodsInfoData);
                    }
                    if (null != goodByMaterial) {
                        MaterialToGoodsInfoHelp.setDetail(detail, goodByMaterial, bill.getFillValueRule());
                        // 默认物料匹配规则下需要进行单位换算
                        if (GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(bill.getPushMatchRules())) {
                            unitConversionHelp.setUnitConversion(goodByMaterial, detail);
                        }
                    }

                }
            }
            return;
        }

        // Completion path: fills from the name and code maps with the last flag true, without
        // material mapping.
        if (completion) {
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    if (StringUtils.isBlank(detail.getMaterialType())) {
                        detail.setMaterialType(null);
                    }
                    MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true);
                }
            }
            return;
        }
        LOGGER.info(String.format("API推单开关未打开,billNo：%s未进行开票项映射", JSON.toJSONString(billNos)));
    }

    /**
     * 本方法用于保存最原始的单据明细数据的冗余字段值
     */
    private void saveOriginalItemData(BillVo bill) {
        // Called for every bill after goodsMapping, so the ori values record the items as mapped.
        // The five header text fields and five item extra fields are limited to a GBK length of
        // 150.
        List<BillDetailVo> billDetail = bill.getBillDetail();

        checkLength(bill.getTextField1(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                , bill.getBillNo(), ResManager.loadKDString("扩展字段1", "BillPushServiceImpl_37", "imc-sim-webapi")));
        checkLength(bill.getTextField2(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                , bill.getBillNo(), ResManager.loadKDString("扩展字段2", "BillPushServiceImpl_38", "imc-sim-webapi")));
        checkLength(bill.getTextField3(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                , bill.getBillNo(), ResManager.loadKDString("扩展字段3", "BillPushServiceImpl_39", "imc-sim-webapi")));
        checkLength(bill.getTextField4(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                , bill.getBillNo(), ResManager.loadKDString("扩展字段4", "BillPushServiceImpl_40", "imc-sim-webapi")));
        checkLength(bill.getTextField5(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                , bill.getBillNo(), ResManager.loadKDString("扩展字段5", "BillPushServiceImpl_41", "imc-sim-webapi")));

        // 名称替换
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(),
                CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        // Special characters come from config as a comma-separated list; a blank config skips
        // replacement.
        boolean isRepalce = StringUtils.isNotBlank(specialChars);
        for (BillDetailVo billDetailVo : billDetail) {
            // A non-empty detailId becomes the source detail id.
            if (!StringUtils.isEmpty(billDetailVo.getDetailId())) {
                // detailId作为来源明细id
                billDetailVo.setBillSourceId(billDetailVo.getDetailId());
            }
            // The goods name is saved before replacement, so oriGoodsName keeps the special
            // characters.
            billDetailVo.setOriGoodsName(billDetailVo.getGoodsName());
            // 需要支持替换特定的字符
            if (isRepalce) {
                replaceSpecialChar(specialChars, billDetailVo);
            }
            // 单价、数量转为字符串值
            billDetailVo.setPrice(UnitPriceHelper.getStrValue(billDetailVo.getPrice(), "单价"));
            billDetailVo.setQuantity(UnitPriceHelper.getStrValue(billDetailVo.getQuantity(), "数量"));
            billDetailVo.setOriNum(billDetailVo.getQuantity());
            billDetailVo.setOriUnit(billDetailVo.getUnits());
            billDetailVo.setOriUnitPrice(billDetailVo.getPrice());
            checkLength(billDetailVo.getExtraField(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                    , bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField2(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                    , bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField3(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                    , bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField4(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                    , bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField5(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi")
                    , bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
        }
    }

    /**
     * Each configured token is removed from the goods name and then from the specification, one
     * token after another.
     */
    private void replaceSpecialChar(String specialChars, BillDetailVo billDetailVo) {
        String[] charArray = specialChars.split(",");
        // 替换配置中维护的特定字符
        String goodsName = billDetailVo.getGoodsName();
        for (String c : charArray) {
            goodsName = getReplacedChar(goodsName, c);
        }
        billDetailVo.setGoodsName(goodsName);
        String specification = billDetailVo.getSpecification();
        for (String c : charArray) {
            specification = getReplacedChar(specification, c);
        }
        billDetailVo.setSpecification(specification);
    }

    /**
     * Removes every occurrence of c and repeats while a removal creates new occurrences. For
     * example, c "ab" on "aabb" gives "ab" after one pass and "" after the second. Blank input is
     * returned unchanged.
     */
    private String getReplacedChar(String goodsName, String c) {
        if (StringUtils.isBlank(goodsName)) {
            return goodsName;
        }
        String result = goodsName.replace(c, "");
        if (!result.contains(c)) {
            return result;
        }
        return getReplacedChar(result, c);
    }

    /**
     * Checks each argument, the label string included, against a GBK length of 150. Blank values
     * are skipped, and any value over the limit throws MsgException with a fixed message.
     */
    private void checkLength(String... extraFields) {
        for (String extraField : extraFields) {
            if (StringUtils.isBlank(extraField)) {
                continue;
            }
            if (GBKUtils.getGBKLength(extraField) > 150) {
                throw new MsgException(ResManager.loadKDString("主数据或明细扩展字段超长", "BillPushServiceImpl_43", "imc-sim-webapi"));
            }
        }
    }

    /**
     * 获取红字发票发起方
     */
    private String getSalerOrBuyer(DynamicObject redInfo) {
        // Applicant "2" becomes "0"; any other applicant value, null included, is returned as it
        // is.
        if ("2".equals(redInfo.getString("applicant"))) {
            return "0";
        }
        return redInfo.getString("applicant");
    }

    /**
     * 设置扩展json
     */
    private void setExtJsonData(BillVo billVo, DynamicObject dynamicBill) {
        // Copies the bill's extJson onto the header record, then each detail's extJson onto the
        // item row with the same index. This relies on the item collection following the
        // billDetail order produced by bean2DynamicObject.
        JSONObject extJson = billVo.getExtJson();
        setExtJsonData(extJson, dynamicBill);
        DynamicObjectCollection itemCollection = dynamicBill.getDynamicObjectCollection("sim_original_bill_item");
        // 明细扩展json按行写入对应分录
        List<BillDetailVo> billDetailList = billVo.getBillDetail();
        if (CollectionUtils.isNotEmpty(billDetailList)) {
            for (int i = 0; i < billDetailList.size(); i++) {
                BillDetailVo billDetailVo = billDetailList.get(i);
                JSONObject detailExtJson = billDetailVo.getExtJson();
                setExtJsonData(detailExtJson, itemCollection.get(i));
            }
        }
    }

    // 设置json中的字段值到动态对象中
    private void setExtJsonData(JSONObject jsonObject, DynamicObject dynamicObject) {
        // Only keys that exist as fields are copied. Decimal fields get BigDecimal values,
        // date-time fields get timestamps and other fields get the raw JSON value. A null or empty
        // object changes nothing.
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (jsonObject == null || jsonObject.isEmpty()) {
            return;
        }
        for (String key : jsonObject.keySet()) {
            if (!DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                continue;
            }
            IDataEntityProperty property = properties.get(key);
            if (property instanceof DecimalProp) {
                dynamicObject.set(key, jsonObject.getBigDecimal(key));
            } else if (property instanceof DateTimeProp) {
                dynamicObject.set(key, jsonObject.getTimestamp(key));
            } else {
                dynamicObject.set(key, jsonObject.get(key));
            }
        }
    }
}
