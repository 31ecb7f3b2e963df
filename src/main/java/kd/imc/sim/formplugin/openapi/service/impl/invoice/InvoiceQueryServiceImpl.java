/*
 * Answers an open-API invoice query by turning the request's JSON data into an InvoiceQueryVo,
 * checking it, and returning matching invoices from the sim_vatinvoice entity as a JSON array.
 * processer drives the flow: checkQueryVo parses the data and enforces the required fields, the
 * seller taxpayer number is resolved to organization IDs, and checkQuryInvoice adds the optional
 * conditions to one shared QFilter. checkQuryInvoice also clamps the paging values on the same
 * queryVo, so it must run before the load that reads them. Each loaded invoice is then mapped to
 * an InvoiceVo with numbered detail rows and serialized with fastjson.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.InvoiceQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 发票查询
 */
public class InvoiceQueryServiceImpl implements OpenApiService {


	/**
	 * 发票查询接口业务逻辑处理流程
	 * @param requestVo
	 * @return
	 */
    @Override
    public ApiResult processer(RequestVo requestVo) {

        // 检查请求参数
        InvoiceQueryVo queryVo;
        // checkQueryVo reports bad input only by throwing MsgException; its code and message
        // become the failure response, and any other exception is not caught here.
        try {
             queryVo = checkQueryVo(requestVo.getData());
        } catch (MsgException e){
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        
		// 通过纳税人识别号获取当前组织ID
		String sellerTaxpayerId = queryVo.getSellerTaxpayerId();
		OrgHelper orgHelper = new OrgHelper();
		// Every organization registered under the seller taxpayer number is searched, so one
		// request can cover several organizations.
		Object[] orgIds = orgHelper.getOrgIdsByTaxNo(sellerTaxpayerId);
        // 组织为空时，直接返回空数组：[]
        if(orgIds.length == 0) {
            // No matching organization is a success with an empty JSON array. An empty query
            // result further down is instead reported as failure "9999".
            return ResponseVo.success("[]");
        }
        // 组装查询条件
        QFilter baseFilter = new QFilter("orgid", "in", orgIds);

        // 通用条件检查，"6" 为作废状态
        ApiResult result = checkQuryInvoice( queryVo, baseFilter, "6");
        // A non-null result is a date-format failure from checkQuryInvoice. The filter may already
        // hold some conditions by then, but it is dropped with the early return.
        if(result != null) {
            return result;
        }

        // 发票种类 默认查询全部
        if(StringUtils.isNotEmpty(queryVo.getInvoiceType())) {
            // "01" and "02" are translated to the type codes of ALL_E_SPECIAL and ALL_E_NORMAL.
            // Any other value is taken as a comma-separated list of raw type codes, so "a,b"
            // becomes invoicetype in [a, b].
            if(queryVo.getInvoiceType().equals("01")) {
                baseFilter.and( "invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if(queryVo.getInvoiceType().equals("02")) {
                baseFilter.and( "invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else {
                baseFilter.and( "invoicetype", "in", queryVo.getInvoiceType().split(","));
            }
        }

        // 查询
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice",true),
                baseFilter.toArray(), null, queryVo.getPageNo() - 1, queryVo.getPageSize());

        // The load above passes pageNo - 1, which is at least zero because checkQuryInvoice has
        // already raised any pageNo below 1 to 1.
        if(invoiceList == null || invoiceList.length == 0) {
            // 查询结果为空
            return ResponseVo.fail("9999", ResManager.loadKDString("查询发票结果为空",
                    "InvoiceQueryServiceImpl_0", "imc-sim-webapi"));
        }

        // 结果赋值
    	List<InvoiceVo> list = new ArrayList<>(invoiceList.length);
        // Invoice header fields are copied into the bean by property mapping. The detail entries
        // in "items" are handled separately below.
        for (DynamicObject dynamic : invoiceList) {
        	InvoiceVo invoice = DynamicObjectUtil.dynamicObject2Bean(InvoiceVo.class, dynamic);
        	// 处理分录信息 items
            DynamicObjectCollection items = dynamic.getDynamicObjectCollection("items");
            // An invoice with a null or empty items collection is still returned, only without an
            // invoiceDetail list.
            if (null != items && !items.isEmpty()) {
                List<InvoiceDetailVo> invoiceDetailList = new ArrayList<>(items.size());
                // Row numbers start at 1 and follow the order of the entries in the items
                // collection.
                int inx = 1;
                for (DynamicObject item : items) {
                    InvoiceDetailVo invoiceDetail = DynamicObjectUtil.dynamicObject2Bean(InvoiceDetailVo.class, item);
                    // 单价、数量去除末尾的 0
                    String priceStr = StringUtils.isBlank(item.get("unitprice")) ? "" : new BigDecimal(item.getString("unitprice")).stripTrailingZeros().toPlainString();
                    // The unit price, quantity and tax-inclusive price are all formatted the same
                    // way. A blank value becomes "". Otherwise stripTrailingZeros plus
                    // toPlainString gives "12.50000" as "12.5" and "100.00" as "100", not the
                    // scientific form "1E+2".
                    String quantityStr = StringUtils.isBlank(item.get("num")) ? "" : new BigDecimal(item.getString("num")).stripTrailingZeros().toPlainString();
                    String includeTaxPriceStr = StringUtils.isBlank(item.get("taxunitprice")) ? "" : new BigDecimal(item.getString("taxunitprice")).stripTrailingZeros().toPlainString();
                    // These are set after the bean mapping, so the serialized output carries the
                    // formatted strings.
                    invoiceDetail.setPrice(priceStr);
                    invoiceDetail.setQuantity(quantityStr);
                    invoiceDetail.setIncludeTaxPrice(includeTaxPriceStr);
                    invoiceDetail.setDetailRowNo(inx);
                    invoiceDetailList.add(invoiceDetail);
                    inx++;
                }
                invoice.setInvoiceDetail(invoiceDetailList);
            }
            list.add(invoice);
        }
        // The whole page is serialized into one JSON string, which is the success payload.
        return ResponseVo.success(JSON.toJSONString(list));
    }

    /**
     * 检查发票查询条件
     * @param queryVo
     * @param baseFilter
     * @param invoiceStatus 作废状态
     */
    public ApiResult checkQuryInvoice(InvoiceQueryVo queryVo, QFilter baseFilter, String invoiceStatus) {
        // 开票日期起
        if(StringUtils.isNotEmpty(queryVo.getInvoiceDateS())) {
            // The start of the issue date is parsed as a plain date, so the condition takes in the
            // entire start day from its midnight.
            try {
                baseFilter.and( "issuetime", ">=", DateUtils.stringToDate(queryVo.getInvoiceDateS(), "yyyy-MM-dd"));
            } catch (RuntimeException e) {
                // 日期格式不正确
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期起格式不正确(yyyy-MM-dd)",
                        "InvoiceQueryServiceImpl_1", "imc-sim-webapi"));
            }
        }

        // 开票日期止
        if(StringUtils.isNotEmpty(queryVo.getInvoiceDateE())) {
            try {
                // The end date is also parsed without a time of day. Comparing with "<" against
                // the next day's midnight takes in every issue time on the end day itself.
                Date dateEnd = DateUtils.stringToDate(queryVo.getInvoiceDateE(), "yyyy-MM-dd");
                // 此处放大一天
                baseFilter.and( "issuetime", "<", DateUtils.addDay(dateEnd, 1));
            } catch (RuntimeException e) {
                // 日期格式不正确
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期止格式不正确(yyyy-MM-dd)",
                        "InvoiceQueryServiceImpl_2", "imc-sim-webapi"));
            }
        }

        // 创建日期起
        if(StringUtils.isNotEmpty(queryVo.getCreateDateS())) {
            // Creation times use a full timestamp and both ends are inclusive (>= here, <= below).
            // They are not widened by a day.
            try {
                baseFilter.and( "createtime", ">=", DateUtils.stringToDate(queryVo.getCreateDateS(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                // 日期格式不正确
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期起格式不正确(yyyy-MM-dd HH:mm:ss)",
                        "InvoiceQueryServiceImpl_3", "imc-sim-webapi"));
            }
        }

        // 创建日期止
        if(StringUtils.isNotEmpty(queryVo.getCreateDateE())) {
            // As with every date check here, a parse failure returns at once. Conditions added
            // before it stay on the shared filter, but the caller discards them.
            try {
                baseFilter.and( "createtime", "<=", DateUtils.stringToDate(queryVo.getCreateDateE(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                // 日期格式不正确
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期止格式不正确(yyyy-MM-dd HH:mm:ss)",
                        "InvoiceQueryServiceImpl_4", "imc-sim-webapi"));
            }
        }

        // 发票流水号
        if(StringUtils.isNotEmpty(queryVo.getSerialNo())) {
            // The serial number is matched exactly against billno, and the invoice code against
            // invoicecode.
            baseFilter.and( "billno", "=", queryVo.getSerialNo());
        }

        // 发票代码
        if(StringUtils.isNotEmpty(queryVo.getInvoiceCode())) {
            baseFilter.and( "invoicecode", "=", queryVo.getInvoiceCode());
        }

        // 发票号码 起
        if(StringUtils.isNotEmpty(queryVo.getInvoiceNumberS())) {
            // The invoice number range is inclusive on both ends, and either end may be given on
            // its own.
            baseFilter.and( "invoiceno", ">=", queryVo.getInvoiceNumberS());
        }

        // 发票号码 止
        if(StringUtils.isNotEmpty(queryVo.getInvoiceNumberE())) {
            baseFilter.and( "invoiceno", "<=", queryVo.getInvoiceNumberE());
        }

        // 发票状态
        if(StringUtils.isNotEmpty(queryVo.getInvoiceStatus())) {
            // cancelFilter is created only when the requested statuses include the void status
            // passed in. Only in that case can a void-time range be attached.
            QFilter cancelFilter = null;
            // 传入作废状态查询
            if(queryVo.getInvoiceStatus().contains(invoiceStatus)) {
                // 作废状态的发票，可按作废时间限制
                cancelFilter = new QFilter("invoicestatus", "=", invoiceStatus);

                // 作废时间 - 起
                if(StringUtils.isNotEmpty(queryVo.getCancelDateS())) {
                    // The void-time bounds restrict only the void-status branch. Invoices matched
                    // through the other requested statuses are not limited by invaliddate.
                    try {
                        cancelFilter.and( "invaliddate", ">=", DateUtils.stringToDate(queryVo.getCancelDateS(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        // 日期格式不正确
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("作废日期起格式不正确(yyyy-MM-dd HH:mm:ss)",
                                "InvoiceQueryServiceImpl_5", "imc-sim-webapi"));
                    }
                }
                // 作废时间 - 止
                if(StringUtils.isNotEmpty(queryVo.getCancelDateE())) {
                    try {
                        // Both void-time bounds are optional and independent, and both use a full
                        // timestamp with inclusive comparison.
                        cancelFilter.and( "invaliddate", "<=", DateUtils.stringToDate(queryVo.getCancelDateE(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        // 日期格式不正确
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("作废日期止格式不正确(yyyy-MM-dd HH:mm:ss)",
                                "InvoiceQueryServiceImpl_6", "imc-sim-webapi"));
                    }
                }
            }

            // 如果 作废 条件不为空，单独查询
            if(cancelFilter != null) {
                // 查询状态中去除 作废状态
                List<String> status = new ArrayList<>(Arrays.asList(queryVo.getInvoiceStatus().split(",")));
                // For example, with statuses "0,6" and void status "6", the condition becomes
                // (invoicestatus = 6 and invaliddate in range) or invoicestatus in [0]. That whole
                // group is then ANDed onto the base filter.
                status.remove(invoiceStatus);
                cancelFilter.or("invoicestatus", "in", status);
                baseFilter.and(cancelFilter);
            } else {
                // Without the void status, the comma-separated statuses go straight into one "in"
                // condition.
                baseFilter.and("invoicestatus", "in", queryVo.getInvoiceStatus().split(","));
            }
        }

        // 检查 页码、页大小数据是否正确
        if(queryVo.getPageNo() < 1) {
            // A page number below 1 becomes 1. A page size outside 1..300, such as 0 or 500,
            // becomes 300. Both values are written back into queryVo, and processer reads them for
            // the load.
            queryVo.setPageNo(1);
        }
        if(queryVo.getPageSize() < 1 || queryVo.getPageSize() > 300) {
            queryVo.setPageSize(300);
        }

        // A null return tells processer that every condition was added without error.
        return  null;
    }

    /**
     * Parses and checks the raw request data. Each problem is thrown as MsgException with an error
     * code, which processer turns into a failure response.
     */
    public InvoiceQueryVo checkQueryVo(String data) {
		InvoiceQueryVo queryVo;
		try {
			// Malformed JSON from fastjson is caught and reported as invalid business data, not as
			// a parse exception.
			queryVo = JSON.parseObject(data, InvoiceQueryVo.class);
		} catch (Exception e) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入发票查询业务数据不合法",
                    "InvoiceQueryServiceImpl_7", "imc-sim-webapi"));
		}
		// A parse that yields no object is reported separately as empty data.
		if (null == queryVo) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入发票查询业务数据为空",
                    "InvoiceQueryServiceImpl_8", "imc-sim-webapi"));
		}
		// The seller taxpayer number is the only field that must be present. processer needs it to
		// find the organizations.
		if (StringUtils.isBlank(queryVo.getSellerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_NO_TAXPAYERID.getCode(), ResManager.loadKDString("纳税人识别号未传入值",
                    "InvoiceQueryServiceImpl_9", "imc-sim-webapi"));
		}

		// The issue date range must have both ends or neither. A start with a blank end, or the
		// reverse, is rejected. The void-time bounds have no such pairing rule.
		if((StringUtils.isBlank(queryVo.getInvoiceDateS()) && StringUtils.isNotBlank(queryVo.getInvoiceDateE())) ||
                (StringUtils.isNotBlank(queryVo.getInvoiceDateS()) && StringUtils.isBlank(queryVo.getInvoiceDateE()))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期起止不能只填写一个",
                    "InvoiceQueryServiceImpl_10", "imc-sim-webapi"));
        }

        // The creation time range follows the same rule, both ends or neither.
        if((StringUtils.isBlank(queryVo.getCreateDateS()) && StringUtils.isNotBlank(queryVo.getCreateDateE())) ||
                (StringUtils.isNotBlank(queryVo.getCreateDateS()) && StringUtils.isBlank(queryVo.getCreateDateE()))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期起止不能只填写一个",
                    "InvoiceQueryServiceImpl_11", "imc-sim-webapi"));
        }
		// Date formats are not checked here. checkQuryInvoice checks them when it parses each
		// value.
		return queryVo;
	}

}
