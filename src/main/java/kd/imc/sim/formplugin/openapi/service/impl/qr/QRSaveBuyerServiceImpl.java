/*
 * Saves a buyer's invoice title from a scan request. The data is parsed into a BuyerVo and checked
 * by ScanVerifyUtil.checkBuyerData. Without a QR key, a new sim_scan_invoice record is created
 * from the bean and stamped with the apply date. With a QR key, the push title is checked, the
 * original bill is loaded by bill number and its buyer fields are overwritten. A MsgException is
 * returned with its own message; any other exception is logged and answered with the generic QR
 * system error.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.vo.openapi.BuyerVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.ScanVerifyUtil;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 保存购方抬头接口
 */
public class QRSaveBuyerServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRSaveBuyerServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Blank data is rejected here, so the isNotEmpty check below always holds; a payload that
        // parses to null is still caught afterwards.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        BuyerVo requestDataVO = null;
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            requestDataVO = JSON.parseObject(requestVo.getData(), BuyerVo.class);
        }
        if (requestDataVO == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        LOGGER.info("QRSaveBuyer 入参 " + JSONObject.toJSONString(requestVo));
        // 校验数据
        VerifyResult result = ScanVerifyUtil.checkBuyerData(requestDataVO);
        // A validation failure is returned with the validator's own code and description.
        if (!result.isSucceed()) {
            return ResponseVo.fail(result.getCode(), result.getDesc());
        }

        try {
            // An empty QR key means the title is stored as its own sim_scan_invoice record rather
            // than written onto an existing bill.
            if (StringUtils.isEmpty(requestDataVO.getQrKey())) {
                DynamicObject buyer = BusinessDataServiceHelper.newDynamicObject("sim_scan_invoice");
                DynamicObjectUtil.bean2DynamicObject(requestDataVO, buyer);
                buyer.set("applydate", new Date());
                ImcSaveServiceHelper.save(buyer);
            } else {
                // 校验扫码推送抬头数据
                VerifyResult verifyResult = ScanVerifyUtil.checkQrKeyPushTitle(requestDataVO);
                if (!verifyResult.isSucceed()) {
                    return ResponseVo.fail(verifyResult.getCode(), verifyResult.getDesc());
                }
                // A null result means the bill number is unknown, and the failure text includes
                // that number.
                DynamicObject originalBill = ScanApiHelper.getOriginalBillDynamicObject(requestDataVO.getBillNo());
                if (originalBill == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s不存在", "QRSaveBuyerServiceImpl_2", "imc-sim-webapi", new Object[0]), requestDataVO.getBillNo()));
                }
                originalBill.set("buyername", requestDataVO.getBuyerName());
                originalBill.set("buyertaxno", requestDataVO.getBuyerTaxNo());
                // The parts are joined with no separator, e.g. "Road 1" and "0101" give "Road
                // 10101"; a null part is appended as the text "null".
                originalBill.set("buyeraddr", requestDataVO.getAddress() + requestDataVO.getInvoicePhone());
                originalBill.set("buyerbank", requestDataVO.getBank() + requestDataVO.getBankAccount());
                originalBill.set("buyerphone", requestDataVO.getMobileNumber());
                originalBill.set("buyeremail", requestDataVO.getMail());
                originalBill.set("buyerproperty", requestDataVO.getBuyerProperty());
                ImcSaveServiceHelper.update(originalBill);
            }
        } catch (MsgException msgException) {
            // The MsgException's own message is passed to the caller under the QR system error
            // code.
            return ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(), msgException.getErrorMsg());
        } catch (Exception e) {
            // Only the exception message is logged, and the caller receives the generic QR system
            // error text.
            LOGGER.error("QR保存购方信息接口-保存时出现异常", e.getMessage());
            return ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(), ApiErrCodeEnum.QR_SYSTEMERROR.getMsg());
        }
        // Reached only when neither branch returned early and no exception was caught.
        return ResponseVo.success(ResManager.loadKDString("提交抬头成功", "QRSaveBuyerServiceImpl_4", "imc-sim-webapi", new Object[0]));
    }
}
