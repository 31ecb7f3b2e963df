/*
 * Takes an API request to issue a blue invoice, checks it, and turns it into an invoice record
 * that is saved and queued for issuing. `processer` works in two stages. First it validates the
 * seller, account and serial number, and handles an earlier record with the same serial number. It
 * then builds and checks the line items, maps the request onto a new `sim_vatinvoice` record, and
 * fills in special-type and agent data. Second, it checks the tax-bureau login state. The record
 * is swapped in for the old one and sent to the queue only when no login or authorisation is
 * needed; when a login is needed and the not-logged-in row is recorded, the record is swapped in
 * too, unsent, for the retry task to issue. The private helpers validate the lines, check the totals and fill in extra fields, and
 * `getCacheId` provides a cluster-wide counter for batch numbers.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceBuildInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceDetailDTO;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateLeaseInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateSaleInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.issueinvoice.IIssueInvoice;
import kd.imc.sim.common.service.issueinvoice.IssueInvoiceFactory;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.openapi.constant.AllESpecialType;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * Open API service that accepts issuing requests. Any validation or build failure is returned as a
 * failed `ApiResult` with an error code, never thrown to the caller.
 */
public class InvoiceOpenAllEServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(InvoiceOpenAllEServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","InvoiceOpenAllEServiceImpl_0","imc-sim-webapi", new Object[0]));
        }
        // The JSON payload is bound straight to the request DTO; nothing below re-reads
        // `requestVo.getData()`.
        AllEInvoiceRequestDTO invoiceDTO = JSON.parseObject(requestVo.getData(), AllEInvoiceRequestDTO.class);
        if (log.isInfoEnabled()) {
            log.info(String.format("数电api开票接口 requestData：%s", JSON.toJSONString(invoiceDTO)));
        }

        // The serial number becomes the record's `billno`, which is the key used below to find
        // earlier submissions, so it is required.
        if (StringUtils.isEmpty(invoiceDTO.getSerialNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getCode(), ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getMsg());
        }
        // `invoiceDynamicObject` and `isDeleteDbWaitInvoice` are declared outside the try because
        // the second stage, after the catch blocks, reads them.
        String batch = null;
        DynamicObject invoiceDynamicObject = null;
        boolean isDeleteDbWaitInvoice=false;
        QFilter filter=null;
        try {
            if (StringUtils.isEmpty(invoiceDTO.getSellerBankAccount())){
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getCode(), ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getMsg());
            }
            if (StringUtils.isEmpty(invoiceDTO.getDrawer())){
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_DRAWER_NULL.getCode(), ApiErrCodeEnum.ALLE_DRAWER_NULL.getMsg());
            }
            // The seller enterprise is loaded by tax number and must pass the issuing-permission
            // check before anything else is looked up.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", invoiceDTO.getSellerTaxpayerId()).toArray());
            boolean isExist=ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist){
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),String.format(ShowTipsConstant.TAXNO_UN_AUTH,invoiceDTO.getSellerTaxpayerId()));
            }
            String specialType = invoiceDTO.getSpecialType();
            String taxNo = invoiceDTO.getSellerTaxpayerId();
            if (StringUtils.isNotBlank(invoiceDTO.getAccount())){
                // For purchase invoices or special type E16 the issuing account is checked against
                // the buyer's tax number; otherwise it is checked against the seller's. The check
                // is skipped when no account is supplied.
                if(TaxUtils.isPurchaseInvoice(specialType) || "E16".equals(specialType)){
                    taxNo = invoiceDTO.getBuyerTaxpayerId();
                }
                String msg  = AllEleAuthHelper.checkIssueAccount(taxNo, invoiceDTO.getAccount());
                if(StringUtils.isNotBlank(msg)){
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),msg);
                }
            }
            // Looks for an existing invoice with the same serial number to decide whether this is
            // a duplicate, a retry, or a replacement.
            filter = new QFilter("billno", "=", invoiceDTO.getSerialNo());
            DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "id,orderno,issuestatus,invoiceno,result,salertaxno,jqbh,invoicetype,iselepaper,govorderno,systemsource,buyertype",
                    filter.toArray());
            if(invoiceDO!=null) {
                String businessSystemCode = requestVo.getBusinessSystemCode();
                // The same serial number from a different business system is rejected as a repeat,
                // so serial numbers are scoped to the system that first used them.
                if (!Objects.equals(businessSystemCode, invoiceDO.getString("systemsource"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getCode(), ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getMsg());
                }
                // An already issued invoice cannot be issued again under the same serial number.
                if (IssueStatusEnum.ok.getCode().equals(invoiceDO.getString("issuestatus"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
                }
                // 开票状态为失败，可以重新开票
                if (IssueStatusEnum.failed.getCode().equalsIgnoreCase(invoiceDO.getString("issuestatus"))) {
                    IIssueInvoice issueInvoice = IssueInvoiceFactory.getIssueInvoice(invoiceDO);
                    if (issueInvoice instanceof AllEleIssueInvoiceImpl) {
                        // A non-null result from the login check is returned as is, which stops
                        // the retry when the tax-bureau session is not usable.
                        ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDTO.getSellerTaxpayerId(),false);
                        if(result!= null){
                            return result;
                        }
                        DynamicObject[] invoiceArray=new DynamicObject[]{invoiceDO};
                        // When the issue check returns any entries, the existing record is
                        // resubmitted to the queue and the serial number is returned as success,
                        // without building a new record.
                        JSONArray jsonArray = new WaitInvoiceControl().checkAllEInvoiceIssue(invoiceArray);
                        if(jsonArray.size()>0){
                            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDO});
                            return ResponseVo.success(invoiceDTO.getSerialNo());
                        }
                        //开票中查询不到结果, 需要删除数据库中的待开票记录
                        isDeleteDbWaitInvoice=true;
                    } else {
                        ElectInvoiceUploadService uploadService = new ElectInvoiceUploadService();
                        InvoiceNoService invoiceNoService = new InvoiceNoService();
                        LqAsyncIssueHandlerImpl lqAsyncIssueHandler = new LqAsyncIssueHandlerImpl();
                        // Non-all-electronic records are queried through the async handler. A
                        // query-no-data code leads to replacement, a success code is reported as
                        // already existing, and an exception code returns its message. Any other
                        // code leaves the flag false and processing continues.
                        JSONObject result = lqAsyncIssueHandler.handOneleLqptInvoice(uploadService, invoiceNoService, invoiceDO);
                        Object errorCode = result.get("errorcode");
                        String errorMsg = result.getString("errormsg");
                        if (ErrorType.QUERY_NO_DATA.getCode().equals(errorCode)) {
                            //开票中查询不到结果, 需要删除数据库中的待开票记录
                            isDeleteDbWaitInvoice=true;
                        } else {
                            if (ErrorType.SUCCESS.getCode().equals(errorCode)) {
                                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
                            } else if (ErrorType.EXCEPTION.getCode().equals(errorCode)) {
                                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
                            }
                        }
                    }
                }else{
                    // An existing record that is neither issued nor failed is marked for deletion
                    // and replaced by the new one.
                    isDeleteDbWaitInvoice=true;
                }
            }
            //数据组装
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Batch number is the business system code, then a 14-digit `yyyyMMddHHmmss`
            // timestamp, then the shared counter. For system code `S1` and counter value 42, it is
            // `S1`, the timestamp digits, then `42`.
            batch = requestVo.getBusinessSystemCode() + sdf.format(new Date()) + getCacheId("simInvoiceOpenForApi");//通过标识+时间戳+自增ID拿到当前批次号
            invoiceDTO.setBatch(batch);
            invoiceDTO.setBillDate(new Date());
            invoiceDTO.setOrderNo(UUID.next());
            invoiceDTO.setSystemSource(requestVo.getBusinessSystemCode());

            // Only an explicit `N` flag makes the buyer tax id mandatory; an empty or other flag
            // skips this check.
            if ("N".equals(invoiceDTO.getNaturalPersonFlag()) && StringUtils.isEmpty(invoiceDTO.getBuyerTaxpayerId())) {
                //非自然人必填
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_BUYER_TAXNO_NULL.getCode(), ApiErrCodeEnum.ALLE_BUYER_TAXNO_NULL.getMsg());
            }

            // Only invoice types `01` and `02` are accepted; they are mapped further down to the
            // special and normal all-electronic invoice types.
            ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01", "02");
            if (!invoiceTypeSet.contains(invoiceDTO.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
            }

            // The seller organisation is found by tax number plus either the given org code or,
            // when none is given, the organisation flagged as the enterprise main org.
            filter = new QFilter("epinfo.number", "=", invoiceDTO.getSellerTaxpayerId());
            if (StringUtils.isNotEmpty(invoiceDTO.getOrgCode())){
                filter.and("number", "=", invoiceDTO.getOrgCode());
            }else{
                filter.and("enterprisemainorg", "=", "1");
            }
            DynamicObject orgDO = BusinessDataServiceHelper.loadSingle("bdm_org", "id,number", filter.toArray());
            if (orgDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getCode(), ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getMsg());
            }
            //明细校验
            buildItemData(invoiceDTO);
            ApiErrCodeEnum error = checkBlueInvoice(invoiceDTO);
            if (null != error){
                return ResponseVo.fail(error.getCode(),error.getMsg());
            }
            // Red-invoice reference fields are cleared so that nothing a client sends in them is
            // copied onto a blue invoice record.
            invoiceDTO.setOriginalInvoiceNumber(null);
            invoiceDTO.setRedInfoBillNo(null);
            invoiceDTO.setGovRedConfirmBillUuid(null);
            invoiceDTO.setRedReason(null);

            //开票基础数据转换
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // The DTO's fields are copied onto the new record first; the explicit sets that follow
            // then override or add record-only values.
            DynamicObjectUtil.bean2DynamicObject(invoiceDTO, invoiceDynamicObject);
            //接口编码
            invoiceDynamicObject.set("datahash",requestVo.getInterfaceCode());
            // `orgid` must be set before `wrapAgentUser`, which builds its operator filter from
            // it.
            invoiceDynamicObject.set("orgid", orgDO.getPkValue());
            // The record gets its own fresh UUID as `orderno`, separate from the DTO's. This is
            // the value the not-logged-in temp record stores later.
            invoiceDynamicObject.set("orderno", UUID.next());
            invoiceDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
            invoiceDynamicObject.set("invoicestatus", "");
            invoiceDynamicObject.set("inventorymark", "0");
            // Defaults the special type to `00`; `wrapSpecialTypeData` overwrites it for
            // recognised types, so it must run after this line.
            invoiceDynamicObject.set("specialtype", "00");
            invoiceDynamicObject.set("hsbz","0");
            invoiceDynamicObject.set("createtime", new Date());
            //购买方属性
            if (!StringUtils.isEmpty(invoiceDTO.getNaturalPersonFlag())){
                // Natural person flag `Y` maps to buyer property `1`; any other non-empty flag
                // maps to `0`.
                invoiceDynamicObject.set("buyerproperty", "Y".equals(invoiceDTO.getNaturalPersonFlag())?"1":"0");
            }
            //发票种类
            if ("01".equals(invoiceDTO.getInvoiceType())){
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if ("02".equals(invoiceDTO.getInvoiceType())){
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            }

            //特定要素信息处理
            wrapSpecialTypeData(invoiceDTO,invoiceDynamicObject);

            //经办人信息
            wrapAgentUser(invoiceDTO,invoiceDynamicObject);

            // 分录明细转换
            // 增值税特殊管理处理
            DynamicObjectCollection items = invoiceDynamicObject.getDynamicObjectCollection("items");
            // Any line with a special VAT management code gets the tax-preference mark `1`. Codes
            // `03` and `04` also get zero-tax marks `1` and `2` and have the code replaced by its
            // localised label; other codes keep their raw value.
            for (DynamicObject item : items) {
                String zzstsgl = item.getString("zzstsgl");
                if (!StringUtils.isEmpty(zzstsgl)) {
                    item.set("taxpremark", "1");
                    if ("03".equals(zzstsgl)) {
                        item.set("zerotaxmark", "1");
                        item.set("zzstsgl", ResManager.loadKDString("免税","InvoiceOpenAllEServiceImpl_1","imc-sim-webapi", new Object[0]));
                    }
                    if ("04".equals(zzstsgl)) {
                        item.set("zerotaxmark", "2");
                        item.set("zzstsgl", ResManager.loadKDString("不征税","InvoiceOpenAllEServiceImpl_12","imc-sim-webapi", new Object[0]));
                    }
                }
            }
            // 业务管控（数电包含：获取特殊管控标识）
            if (!StringUtils.isEmpty(invoiceDTO.getIssueBizType())) {
                // The issue business type is resolved against the seller organisation's policy,
                // and the returned control id is stored on the record.
                Object bizControlId = IssuePolicyHelper.getIssueBizControl(invoiceDTO.getIssueBizType(), orgDO.getLong("id"));
                invoiceDynamicObject.set("bizcontroltype", bizControlId);
            }

        }catch (MsgException e) {
            // Validation failures raised by the helpers carry their own error code and message
            // back to the caller.
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            log.error("数电api开票接口组装数据异常",e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        // 校验必传字段是否传入值。有则返回校验阻断。
        String errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, true, false);
        if (!StringUtils.isEmpty(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        //查询登录状态
        try {
            // A failed login response returns its description, or a default message when the
            // description is blank.
            AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo = ApiAllEHelper.alleLogin(invoiceDTO.getSellerTaxpayerId());
            if (!loginInfo.getSuccess()) {
                String description = loginInfo.getDescription();
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), StringUtils.isBlank(description) ? ResManager.loadKDString("电子税局登录失败","InvoiceOpenAllEServiceImpl_13","imc-sim-webapi", new Object[0]) : description);
            }

            //是否需要登录，true：需要登录 false：无需登录
            boolean needLogin = false;
            //未配置commit_mq时，记录未登录的待开票数据
            boolean needCommitMQ = true;
            // Any non-blank `commit_mq` value in `hw_config` turns off recording of requests that
            // need a login.
            if (StringUtils.isNotBlank(ImcConfigUtil.getValue("hw_config", "commit_mq"))){
                needCommitMQ = false;
            }
            // A login is needed only when the login type is not auto-login and the account type
            // equals -1. In that case the request is recorded in the temp table, if enabled, and a
            // login response is returned instead of issuing.
            if (!AllEleLonType.AUTO_LOGIN.equals(loginInfo.getData().getLoginType()) &&
                    loginInfo.getData().getEtaxAccountType() == -1) {
                log.info("数电api开票接口需要登录，" +invoiceDTO.getSellerTaxpayerId());
                needLogin = true;
                if(needCommitMQ){
                    DynamicObject tmepDO = BusinessDataServiceHelper.newDynamicObject("sim_alle_not_login_temp");
                    tmepDO.set("taxno", invoiceDTO.getSellerTaxpayerId());
                    tmepDO.set("orderno", invoiceDynamicObject.getString("orderno"));
                    tmepDO.set("createdate", new Date());
                    ImcSaveServiceHelper.save(tmepDO);
                    deleteAndAddNewWaitInvoice(invoiceDynamicObject,isDeleteDbWaitInvoice,new QFilter("billno", "=", invoiceDTO.getSerialNo()));
                }
            }

            if (needLogin) {
                return ApiAllEHelper.needLogin(invoiceDTO.getSellerTaxpayerId(), loginInfo, true);
            } else if (loginInfo.getData().getNeedAuth()) {
                return ApiAllEHelper.needAuth(invoiceDTO.getSellerTaxpayerId(), loginInfo, true);
            }else{
                // The old record is deleted only when flagged, and the new one is saved. The queue
                // submission runs after the transaction block returns, so a save failure never
                // reaches the queue.
                deleteAndAddNewWaitInvoice(invoiceDynamicObject,isDeleteDbWaitInvoice,new QFilter("billno", "=", invoiceDTO.getSerialNo()));
                IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDynamicObject});
            }

        }catch (Exception e) {
            log.error("数电api开票接口推入mq异常",e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        return ResponseVo.success(invoiceDTO.getSerialNo());

    }

    // 删除待开票中的记录，同时增加待开票记录，在同一事务中执行
    private void deleteAndAddNewWaitInvoice(DynamicObject invoiceDynamicObject,boolean isDeleteDbWaitInvoice,QFilter filter) {
        // Delete and save share one transaction. On any failure it is marked for rollback and the
        // error is rethrown, so the caller's catch reports it.
        try ( TXHandle tx = TX.required()) {
            try {
                if (isDeleteDbWaitInvoice){
                    DeleteServiceHelper.delete("sim_vatinvoice",filter.toArray());
                }
                ImcSaveServiceHelper.save(invoiceDynamicObject);
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * Returns the first failed rule as an error code, or null when the request is a blue invoice
     * with non-negative total amount and total tax.
     */
    private ApiErrCodeEnum checkBlueInvoice(AllEInvoiceRequestDTO invoice) {
        BigDecimal totalAmount = invoice.getTotalAmount();
        // `String.valueOf` turns a null invoice property into the text `null`, which then fails
        // the blue-type comparison.
        String issueType = String.valueOf(invoice.getInvoiceProperty());
        if (!IssueType.BLUE_INVOICE.getTypeCode().equals(issueType)) {
            return ApiErrCodeEnum.AllE_BLUE_INVOICE_ISSUE_TYPE_ERROR;
        }
        if (BigDecimalUtil.lessZero(totalAmount)) {
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_AMOUNT_ERROR;
        }
        BigDecimal totalTax = invoice.getTotalTaxAmount();
        if (BigDecimalUtil.lessZero(totalTax)) {
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_TAX_ERROR;
        }
        return null;
    }


    /**
     * Links the invoice to an operator record found by agent name, plus card number and tax number
     * when given, within the organisation's operator filter. When no operator matches, a new one
     * is created with a UUID number and saved first, so the invoice always gets a primary key.
     */
    private void wrapAgentUser(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        if (StringUtils.isEmpty(invoiceDTO.getAgentUser())){
            return;
        }
        QFilter baseDataFilter = ImcBaseDataHelper.getOperatorFilter(invoiceDynamicObject.getLong("orgid"));
        baseDataFilter.and("name","=",invoiceDTO.getAgentUser());
        if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())){
            baseDataFilter.and("certificatenumber","=",invoiceDTO.getAgentCardNo());
        }
        if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())){
            baseDataFilter.and("taxno","=",invoiceDTO.getAgentTaxNo());
        }
        DynamicObject operatorDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_operator_info", "id,number", baseDataFilter.toArray());
        if (operatorDynamicObject == null) {
            operatorDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_operator_info");
            operatorDynamicObject.set("number", UUID.next());
            operatorDynamicObject.set("name", invoiceDTO.getAgentUser());
            if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())){
                operatorDynamicObject.set("taxno", invoiceDTO.getAgentTaxNo());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())){
                operatorDynamicObject.set("certificatenumber", invoiceDTO.getAgentCardNo());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentCardType())){
                operatorDynamicObject.set("certificatetype", invoiceDTO.getAgentCardType());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentCountry())){
                operatorDynamicObject.set("county", invoiceDTO.getAgentCountry());
            }
            ImcSaveServiceHelper.save(operatorDynamicObject);
        }
        invoiceDynamicObject.set("operator", operatorDynamicObject.getPkValue());
    }

    /**
     * Validates each line in order, fills in derived values, and then overwrites the invoice
     * totals with the sums of line amount and tax. The first error stops processing with a
     * `MsgException` naming the 1-based line.
     */
    private void buildItemData(AllEInvoiceRequestDTO invoiceDTO) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        int lineProperty = 0;
        for (int j=0;j<invoiceDTO.getInvoiceDetail().size();j++) {
            int itemIndex = j+1;
            AllEInvoiceDetailDTO detailDTO = invoiceDTO.getInvoiceDetail().get(j);
            // The sequence stored on the line is zero-based, while `itemIndex` in error messages
            // is one-based.
            detailDTO.setSeq(j);
            if (lineProperty == 2
                    && detailDTO.getLineProperty() != 1) {
                throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s","InvoiceOpenAllEServiceImpl_4","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
            } else if(lineProperty != 2
                    && detailDTO.getLineProperty() == 1) {
                throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s","InvoiceOpenAllEServiceImpl_4","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
            }
            lineProperty = detailDTO.getLineProperty();

            if (StringUtils.isEmpty(detailDTO.getTaxRate())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s","InvoiceOpenAllEServiceImpl_11","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getMsg()));
            }
            // 校验税率格式
            try {
                // Parsing here only proves the rate is numeric; the value is parsed again further
                // down for the calculation.
                new BigDecimal(detailDTO.getTaxRate());
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s","InvoiceOpenAllEServiceImpl_11","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getMsg()));
            }
            if (MathUtils.isZero(detailDTO.getAmount())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s","InvoiceOpenAllEServiceImpl_11","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getMsg()));
            }
            if (StringUtils.isEmpty(detailDTO.getRevenueCode()) && StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s","InvoiceOpenAllEServiceImpl_11","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getMsg()));
            }
            if (!StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                QFilter qFilter = new QFilter("number", "=", detailDTO.getGoodsCode());
                DynamicObject goodsInfoDO = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, qFilter.toArray());
                if (goodsInfoDO == null) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s","InvoiceOpenAllEServiceImpl_11","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getMsg()));
                }
                // The revenue code is taken from the tax code of the matching goods record, so the
                // goods code sent by the client must be a goods number.
                detailDTO.setRevenueCode(goodsInfoDO.getDynamicObject("taxcode").getString("number"));
            }
            // The tax classification is looked up by revenue code. Its simple name is wrapped in
            // asterisks before the goods name, so simple name `X` and goods name `Y` give `*X*Y`.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(detailDTO.getRevenueCode());
            if (taxClassCode == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s","InvoiceOpenAllEServiceImpl_11","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getMsg()));
            }
            detailDTO.setGoodsName(String.format("*%s*%s", taxClassCode.getString("simplename"), detailDTO.getGoodsName()));

            BigDecimal taxRate = new BigDecimal(detailDTO.getTaxRate());
            BigDecimal detailTaxAmount = detailDTO.getTaxAmount();
            // A zero tax amount is derived as amount times rate, rounded half-up to 2 places. For
            // example, amount 100.00 at rate 0.13 gives 13.00.
            if (MathUtils.isZero(detailTaxAmount)) {
                detailTaxAmount = detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
                detailDTO.setTaxAmount(detailTaxAmount);
            } else {
                // A supplied tax on a normal or discounted line may differ from the rounded amount
                // times rate by at most 0.06 in absolute value. With amount 100 and rate 0.13, a
                // tax of 13.05 is accepted and 13.07 is rejected.
                if ((detailDTO.getLineProperty() == 0 || detailDTO.getLineProperty() == 2)
                        && detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP).abs().subtract(detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP).abs()).abs().compareTo(new BigDecimal("0.06")) > 0) {
                    throw new MsgException(ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s","InvoiceOpenAllEServiceImpl_4","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getMsg()));
                }
                // 增加折扣行的税额校验
                if (detailDTO.getLineProperty() == 1
                        && detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP).abs().subtract(detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP).abs()).abs().compareTo(new BigDecimal("0.01")) > 0) {
                    throw new MsgException(ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s","InvoiceOpenAllEServiceImpl_4","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getMsg()));
                }
            }
            detailDTO.setIncludeTaxAmount(detailDTO.getAmount().add(detailTaxAmount));
            // 数量与单价均传入时，校验数量乘单价与金额是否一致
            if (!StringUtils.isEmpty(detailDTO.getQuantity()) && !StringUtils.isEmpty(detailDTO.getPrice())) {
                BigDecimal num = new BigDecimal(detailDTO.getQuantity());
                if (!MathUtils.isZero(num)) {
                    BigDecimal diff = num.multiply(new BigDecimal(detailDTO.getPrice())).setScale(2, RoundingMode.HALF_UP);
                    if (diff.abs().subtract(detailDTO.getAmount().abs()).abs().compareTo(new BigDecimal("0.01")) > 0) {
                        throw new MsgException(ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s","InvoiceOpenAllEServiceImpl_4","imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getMsg()));
                    }
                }
            }
            if (!StringUtils.isEmpty(detailDTO.getQuantity())){
                //进行补充传入含税单价
                BigDecimal taxUnitPrice = UnitPriceHelper.calcPriceOrNum(detailDTO.getIncludeTaxAmount(),new BigDecimal(detailDTO.getQuantity()));
                detailDTO.setTaxUnitPrice(taxUnitPrice);
            }
            
            // 增加对折扣行的校验
            if (detailDTO.getLineProperty() == 1) {
                detailDTO.setPrice("0");
                detailDTO.setQuantity("0");
                // `j - 1` is always a valid index here, because a first line with property 1 is
                // rejected above while `lineProperty` still holds 0.
                invoiceDTO.getInvoiceDetail().get(j - 1).setLineProperty(2);

                // A discount amount must be negative, and its tax must be negative or zero.
                if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getAmount())) {
                    throw new MsgException("20019", String.format(ResManager.loadKDString("第%d行明细，%s","InvoiceOpenAllEServiceImpl_5","imc-sim-webapi", new Object[0]), j+1, ResManager.loadKDString("折扣金额不能为正数","InvoiceOpenAllEServiceImpl_6","imc-sim-webapi", new Object[0])));
                }
                if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getTaxAmount()) && !MathUtils.isZero(detailDTO.getTaxAmount())) {// 折扣行税额可为0
                    throw new MsgException("20019", String.format(ResManager.loadKDString("第%d行明细，%s","InvoiceOpenAllEServiceImpl_5","imc-sim-webapi", new Object[0]), j+1, ResManager.loadKDString("折扣税额不能为正数","InvoiceOpenAllEServiceImpl_7","imc-sim-webapi", new Object[0])));
                }
            }
            // Amounts and taxes are summed as they are after any derivation, so discount lines
            // reduce the totals.
            totalAmount = totalAmount.add(detailDTO.getAmount());
            totalTaxAmount = totalTaxAmount.add(detailDTO.getTaxAmount());
        }
        invoiceDTO.setTotalAmount(totalAmount);
        invoiceDTO.setTotalTaxAmount(totalTaxAmount);
        invoiceDTO.setIncludeTaxAmount(totalAmount.add(totalTaxAmount));
    }

    /**
     * Copies estate sale (`05`), estate lease (`06`) or building service (`03`) details onto the
     * record and sets the matching `E`-prefixed special type. Each requires its detail block and
     * an administrative division whose name equals the supplied simple address; a missing block or
     * no match throws. Type `02` is stored as is, and any other value keeps the default set before
     * the call.
     */
    private void wrapSpecialTypeData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        if (AllESpecialType.ESTATE_SALE.equals(invoiceDTO.getSpecialType())){
            AllEInvoiceEstateSaleInfo estateSaleInfo = invoiceDTO.getEstateSaleInfo();
            if (estateSaleInfo==null){
                throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getCode(),ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getMsg());
            }
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",new QFilter("name","=",estateSaleInfo.getSimpleAddress()).toArray());
            if (adminDivision==null){
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("不动产销售的【不动产地址】未匹配到对应【省市区县】基础资料信息，请检查数据","InvoiceOpenAllEServiceImpl_8","imc-sim-webapi", new Object[0]));
            }
            invoiceDynamicObject.set("estateid",estateSaleInfo.getEstateId());
            invoiceDynamicObject.set("simpleaddress",adminDivision.getPkValue());
            invoiceDynamicObject.set("detailaddress",estateSaleInfo.getDetailAddress());
            invoiceDynamicObject.set("crosscitysign",estateSaleInfo.getCrossCitySign());
            invoiceDynamicObject.set("areaunit",estateSaleInfo.getAreaUnit());
            invoiceDynamicObject.set("landtaxno", estateSaleInfo.getLandTaxNo());
            invoiceDynamicObject.set("specialtype","E05");
        }else if (AllESpecialType.ESTATE_LEASE.equals(invoiceDTO.getSpecialType())){
            AllEInvoiceEstateLeaseInfo estateLeaseInfo = invoiceDTO.getEstateLeaseInfo();
            if (estateLeaseInfo==null){
                throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getCode(),ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getMsg());
            }
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",new QFilter("name","=",estateLeaseInfo.getSimpleAddress()).toArray());
            if (adminDivision==null){
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("不动产经营租赁的【不动产地址】未匹配到对应【省市区县】基础资料信息，请检查数据","InvoiceOpenAllEServiceImpl_9","imc-sim-webapi", new Object[0]));
            }
            invoiceDynamicObject.set("estateid",estateLeaseInfo.getEstateId());
            invoiceDynamicObject.set("simpleaddress",adminDivision.getPkValue());
            invoiceDynamicObject.set("detailaddress",estateLeaseInfo.getDetailAddress());
            invoiceDynamicObject.set("crosscitysign",estateLeaseInfo.getCrossCitySign());
            invoiceDynamicObject.set("areaunit",estateLeaseInfo.getAreaUnit());
            // Lease start and end dates must be in `yyyyMMdd` form to be parsed.
            invoiceDynamicObject.set("startleasedate", DateUtils.stringToDate(estateLeaseInfo.getStartLeaseDate(),"yyyyMMdd"));
            invoiceDynamicObject.set("endleasedate",DateUtils.stringToDate(estateLeaseInfo.getEndLeaseDate(),"yyyyMMdd"));
            invoiceDynamicObject.set("specialtype","E06");
        }else if (AllESpecialType.BUILD.equals(invoiceDTO.getSpecialType())){
            AllEInvoiceBuildInfo buildInfo = invoiceDTO.getBuildInfo();
            if (buildInfo==null){
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_NULL.getCode(),ApiErrCodeEnum.ALLE_BUILD_NULL.getMsg());
            }
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",new QFilter("name","=",buildInfo.getSimpleAddress()).toArray());
            if (adminDivision==null){
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("建筑服务的【建筑服务发生地】未匹配到对应【省市区县】基础资料信息，请检查数据","InvoiceOpenAllEServiceImpl_10","imc-sim-webapi", new Object[0]));
            }
            invoiceDynamicObject.set("buildingname",buildInfo.getBuildingName());
            invoiceDynamicObject.set("simpleaddress",adminDivision.getPkValue());
            invoiceDynamicObject.set("detailaddress",buildInfo.getDetailAddress());
            invoiceDynamicObject.set("crosscitysign",buildInfo.getCrossCitySign());
            invoiceDynamicObject.set("landtaxno", buildInfo.getLandTaxNo());
            invoiceDynamicObject.set("specialtype","E03");
        }else if ("02".equals(invoiceDTO.getSpecialType())){
            invoiceDynamicObject.set("specialtype","02");
        }
    }

    /**
     * 基于分布式缓存的自增获取ID
     */
    public static String getCacheId(String key) {
        // The counter lives in the distributed `customRegion` cache, so each call to `inc` for the
        // same key yields the next value across all nodes sharing the cache.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc(key);
        return id + "";
    }

}
