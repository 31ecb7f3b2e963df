/*
 * Handles an open-API request to download red information bills. It parses the JSON payload into a
 * download VO and checks the taxpayer ids, device, invoice type, scope and date range, returning a
 * failure response at the first bad field. Once every check and the device lookup pass, it builds
 * a request DTO and fetches the bills for the current org through RedInfoHelper. It then saves the
 * converted records and maps the returned bills into a response VO, which is sent back as a JSON
 * string.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redinfo;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.model.redinfo.Resp93007Fyxm;
import kd.imc.sim.common.model.redinfo.Resp93007Hzxxb;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.vo.openapi.RedInfoBillDownloadVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseRedInfoBillDownloadVo;
import kd.imc.sim.common.vo.openapi.ResponseRedInfoBillVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 红字信息表下载
 */

public class RedInfoBillDownloadServiceImpl implements OpenApiService {
	/**
	 * Shared by both methods: it logs the outgoing request DTO at info level, and it logs parse,
	 * download and privilege-flag errors.
	 */
	private static final Log LOG = LogFactory.getLog(RedInfoBillDownloadServiceImpl.class);
	/**
	 * Checks run in a fixed order and each returns at once, so no download or save happens until
	 * every field and the device lookup have passed.
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {
		//入参解析，并赋值
		RedInfoBillDownloadVo downloadVo = null;
		try {
			// A parse exception and a null result give the same generic error. The null case is
			// handled separately just below.
			downloadVo = JSON.parseObject(requestVo.getData(), RedInfoBillDownloadVo.class);
		} catch (Exception e) {
			LOG.error("传入参数不合法", e);
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入红字信息表下载业务数据不合法","RedInfoBillDownloadServiceImpl_1","imc-sim-webapi", new Object[0]));
		}
		if(null == downloadVo) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入红字信息表下载业务数据不合法","RedInfoBillDownloadServiceImpl_1","imc-sim-webapi", new Object[0]));
		}
		//校验
		if(StringUtils.isEmpty(downloadVo.getApplyTaxpayerId()) || !RegexUtil.isNsrsbh(downloadVo.getApplyTaxpayerId())) {
			// The apply taxpayer id is required and must match the taxpayer-number pattern. Buyer
			// and seller ids further down are checked only when they are present.
			return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(),
					String.format(ResManager.loadKDString("申请方纳税人识别号[%s]传入不合法","RedInfoBillDownloadServiceImpl_2","imc-sim-webapi", new Object[0]), downloadVo.getApplyTaxpayerId()));
		}
		if(StringUtils.isEmpty(downloadVo.getDeviceNo())) {
			return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_DEVICE.getCode(), ResManager.loadKDString("设备编号未传入值","RedInfoBillDownloadServiceImpl_3","imc-sim-webapi", new Object[0]));
		}
		// The disabled-device check uses the apply taxpayer id with the device number. It runs
		// before the seller id's format is checked below.
		if(EquipmentHelper.isDisableJQBH(downloadVo.getApplyTaxpayerId(),downloadVo.getDeviceNo())){
			return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_DEVICE.getCode(), String.format(ResManager.loadKDString("设备编号%s被禁用","RedInfoBillDownloadServiceImpl_4","imc-sim-webapi", new Object[0]),downloadVo.getDeviceNo()));
		}
		if(StringUtils.isEmpty(downloadVo.getInvoiceType())) {
			return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_INVOICETYPE.getCode(), ResManager.loadKDString("发票种类未传入值","RedInfoBillDownloadServiceImpl_5","imc-sim-webapi", new Object[0]));
		}
		// Only the paper and electronic special-invoice type codes are accepted, and the failure
		// message lists both codes.
		if(!downloadVo.getInvoiceType().equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()) && !downloadVo.getInvoiceType().equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode())) {
			return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_SUPPORT_INVOICETYPE.getCode(), 
					String.format(ResManager.loadKDString("不支持的发票种类[%1$s],只支持纸质专票[%2$s],电子专票[%3$s]","RedInfoBillDownloadServiceImpl_16","imc-sim-webapi", new Object[0]),
							downloadVo.getInvoiceType(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode())
					);
		}
		if(StringUtils.isNotEmpty(downloadVo.getBuyerTaxpayerId()) && !RegexUtil.isNsrsbh(downloadVo.getBuyerTaxpayerId())) {
			return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(),
					String.format(ResManager.loadKDString("购买方纳税人识别号[%s]传入不合法","RedInfoBillDownloadServiceImpl_7","imc-sim-webapi", new Object[0]), downloadVo.getBuyerTaxpayerId()));
		}
		if(StringUtils.isNotEmpty(downloadVo.getSellerTaxpayerId()) && !RegexUtil.isNsrsbh(downloadVo.getSellerTaxpayerId())) {
		    return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(),
		    		String.format(ResManager.loadKDString("销售方纳税人识别号[%s]传入不合法","RedInfoBillDownloadServiceImpl_8","imc-sim-webapi", new Object[0]), downloadVo.getSellerTaxpayerId()));
		}
		// An out-of-range scope is not rejected but reset to 0. For example, 5 becomes 0 and is
		// later sent as the string "0".
		if(0 != downloadVo.getDownloadScope() && 1 != downloadVo.getDownloadScope() && 2 != downloadVo.getDownloadScope()) {
			downloadVo.setDownloadScope(0);
		}
		Date applyDateS = null, applyDateE = null;
        // Both dates are optional. SimpleDateFormat is lenient by default, so an out-of-range
        // month or day rolls over rather than raising a ParseException.
        if(StringUtils.isNotEmpty(downloadVo.getApplyDateS())) {
        	try {
				applyDateS = new SimpleDateFormat("yyyy-MM-dd").parse(downloadVo.getApplyDateS());
			} catch (ParseException e) {
				return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("申请日期格式不正确(yyyy-MM-dd)","RedInfoBillDownloadServiceImpl_9","imc-sim-webapi", new Object[0]));
			}
        }
        if(StringUtils.isNotEmpty(downloadVo.getApplyDateE())) {
        	try {
				applyDateE = new SimpleDateFormat("yyyy-MM-dd").parse(downloadVo.getApplyDateE());
			} catch (ParseException e) {
				return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("申请日期格式不正确(yyyy-MM-dd)","RedInfoBillDownloadServiceImpl_9","imc-sim-webapi", new Object[0]));
			}
        }
        // The range check applies only when both dates are given. Equal start and end dates pass,
        // because after() is strict.
        if(null != applyDateS && null != applyDateE && applyDateS.after(applyDateE)) {
        	return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("申请起始日期大于终止日期","RedInfoBillDownloadServiceImpl_10","imc-sim-webapi", new Object[0]));
        }
        //纳税人设备是否存在
        DynamicObject device = DeviceUtil.getDeviceByTaxpayerIdAndDeviceNo(downloadVo.getApplyTaxpayerId(), downloadVo.getDeviceNo());
        // The device must exist for the apply taxpayer id and device number, the same pair the
        // disabled check above used.
        if(null == device) {
        	return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(),
        			String.format("%s%s%s%s%s", ResManager.loadKDString("纳税人","RedInfoBillDownloadServiceImpl_19","imc-sim-webapi", new Object[0]),
        					downloadVo.getApplyTaxpayerId(), ResManager.loadKDString("设备","RedInfoBillDownloadServiceImpl_20","imc-sim-webapi", new Object[0]),
        					downloadVo.getDeviceNo(), ResManager.loadKDString("不存在","RedInfoBillDownloadServiceImpl_21","imc-sim-webapi", new Object[0]))
        			);
        }
		// The remote call, the saves and the response mapping share one try. Any exception from
		// them returns the same timeout-and-retry message, whatever its cause.
		try {
			//请求下载红字信息表
			RedInfoDownloadRequestDTO request = new RedInfoDownloadRequestDTO();
			// The device number fills both kjf_jh and kjf_sbbh; the apply id is the issuing party
			// kjf_nsrsbh and the seller id the seller filter xhf_nsrsbh. The dates are forwarded as
			// the original strings, not the parsed Date values.
			request.setKjf_jh(downloadVo.getDeviceNo());
			request.setKjf_nsrsbh(downloadVo.getApplyTaxpayerId());
			request.setKjf_sbbh(downloadVo.getDeviceNo());
			request.setQstkrq(downloadVo.getApplyDateS());
			request.setJstkrq(downloadVo.getApplyDateE());
			request.setXhf_nsrsbh(downloadVo.getSellerTaxpayerId());
			request.setGhf_nsrsbh(downloadVo.getBuyerTaxpayerId());
			request.setXxbbh(downloadVo.getRedInfoBillNo());
			request.setXzfw(String.valueOf(downloadVo.getDownloadScope()));
			request.setYqzt("N");
			request.setFpzl(downloadVo.getInvoiceType());
			if(LOG.isInfoEnabled()){LOG.info(String.format("下载红字信息表传入参数%s",JSON.toJSONString(request)));}
			// The download is scoped to the org of the current request context. The same org id is
			// passed to the conversion below.
			Resp93007 resp93007 = RedInfoHelper.downloadRedInfo(request, RequestContext.get().getOrgId());
			//解析数据并保存
			List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(), RequestContext.get().getOrgId(), downloadVo.getDeviceNo());
			for (Pair<String, List<DynamicObject>> pair : pairList) {
	            // Lists tagged "save" go through the platform "save" operation on sim_red_info.
	            // All other lists are written directly through ImcSaveServiceHelper.
	            if ("save".equals(pair.getLeft())) {
	                OperationServiceHelper.executeOperate("save", "sim_red_info",
	                        pair.getRight().toArray(new DynamicObject[0]), OperateOption.create());
	            } else {
	                ImcSaveServiceHelper.save(pair.getRight());
	            }
	        }
			//拼装返回值
			ResponseRedInfoBillDownloadVo downloadRedInfoBills = transferRedInfoBill(resp93007.getHzxxb());
			// The total comes from the response's zjls field, not from the size of the returned
			// list.
			downloadRedInfoBills.setTotals(resp93007.getZjls());
			return ResponseVo.success(JSON.toJSONString(downloadRedInfoBills));
		} catch (Exception e) {
			LOG.error("下载红字信息表失败", e);
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("下载红字信息表超时，请稍后重试!","RedInfoBillDownloadServiceImpl_14","imc-sim-webapi", new Object[0]));
		}
	}
	/**
	 * 转换红字信息表查询结果对象
	 * @param xxbs   红字信息表查询结果
	 * @return 红字信息表下载返回对象
	 */
	private ResponseRedInfoBillDownloadVo transferRedInfoBill(List<Resp93007Hzxxb> xxbs) {
		// A null or empty bill list leaves redInfoBills set to null rather than an empty list.
		ResponseRedInfoBillDownloadVo downloadRedInfoBills = new ResponseRedInfoBillDownloadVo();
		if(null != xxbs && !xxbs.isEmpty()) {
			List<ResponseRedInfoBillVo> redInfoBills = new ArrayList<>(xxbs.size());
			for (Resp93007Hzxxb xxb : xxbs) {
				// Most header fields are copied from the response, but several constructor
				// arguments are fixed literals (0 and an empty string). The multi-tax-rate flag
				// may be set afterwards.
				ResponseRedInfoBillVo redInfoBill = new ResponseRedInfoBillVo(xxb.getSqdh(), xxb.getXxbbh(), xxb.getXxbzt(), xxb.getZtms(), 
						xxb.getFpdm(), xxb.getFphm(), 0, "", xxb.getXfmc(), xxb.getXfsh(), xxb.getGfmc(), xxb.getGfsh(), xxb.getInvoicetype(),
						xxb.getHjje(), xxb.getHjse(), xxb.getZhsj(), 0);
				// The apply date is set only when the response carries one, and is formatted as
				// yyyy-MM-dd.
				if(null != xxb.getDate()) {
					redInfoBill.setApplyDate(new SimpleDateFormat("yyyy-MM-dd").format(xxb.getDate()));
				}
				if(null != xxb.getFyxm() && !xxb.getFyxm().isEmpty()) {
					List<InvoiceDetailVo> redInfoBillDetails = new ArrayList<>(xxb.getFyxm().size());
					// preTaxRate holds the first non-empty rate seen. For rates 13, 13, 9, it
					// stores 13 and flags the bill at the third line. If the first rate is empty,
					// the next line's rate becomes the reference.
					String preTaxRate = "";
					InvoiceDetailVo detailVo = null;
					for (Resp93007Fyxm xm : xxb.getFyxm()) {
						detailVo = new InvoiceDetailVo(xm.getSpmc(), xm.getGgxh(), xm.getDw(), String.valueOf(xm.getSpsl()), 
								String.valueOf(xm.getSpdj()), xm.getJe(), xm.getSl(), xm.getSe(), xm.getSpbm(), 0, xm.getZzstsgl(), xm.getLslbs());
						// A non-numeric privilege code is logged and skipped, leaving the detail's
						// privilege flag as constructed, and the line is still added.
						if(StringUtils.isNotEmpty(xm.getYhzcbs())) {
							try {
								detailVo.setPrivilegeFlag(Integer.parseInt(xm.getYhzcbs()));
							}catch(Exception e) {
								LOG.error("红字信息表下载异常："+e.getMessage());
							}
						}
						//明细税率不一致时标记为多税率
						if(StringUtils.isEmpty(preTaxRate)) {
							preTaxRate = xm.getSl();
						}else if(!preTaxRate.equals(xm.getSl())) {
							// Once set to 1, the flag is never cleared, so a single differing line
							// marks the whole bill.
							redInfoBill.setMultiTaxRateFlag(1);
						}
						redInfoBillDetails.add(detailVo);
					}
					redInfoBill.setRedInfoBillDetail(redInfoBillDetails);
				}
				redInfoBills.add(redInfoBill);
			}
			downloadRedInfoBills.setRedInfoBills(redInfoBills);
		}
		else {
			// An explicit null, so callers see a null bill list rather than an empty one when
			// nothing was returned.
			downloadRedInfoBills.setRedInfoBills(null);
		}
		return downloadRedInfoBills;
	}

}
