/*
 * Lets a user pick a source system in a pop-up form and shows only the input fields that system
 * needs. On OK it pulls bill data from that system and, for most systems, turns the data into
 * invoice application bills. afterCreateNewData seeds bill_no and product_id from the form's
 * custom params. afterBindData and propertyChanged both pass the front_system value to
 * displayField, which first clears and hides every input through hideField. click validates and
 * packs the inputs with getParamContentBySystem, maps some codes to a shared code, calls
 * ExternalSystemDataHandler, and then hands the result to SimCommonPushBillLogic unless the code
 * is one of the SYSTEM_OPERA_* codes.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.BillCenterSystemEnum;

import org.apache.commons.lang3.StringUtils;

public class SimPopBoxGetBillDataPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(SimPopBoxGetBillDataPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only key registered here, and without this registration click() is never
        // called for it.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //先初始化界面的值
        initGetBillDataView();
    }

    /**
     * Copies billNo and productId from the custom params into bill_no and product_id; each key is
     * optional, and a null map leaves the model untouched. The casts assume both values are
     * strings. If afterBindData then runs with front_system empty, hideField blanks bill_no again;
     * product_id is not among the cleared fields, so it keeps its value.
     */
    private void initGetBillDataView() {
        //获取界面参数
        Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
        if (paramsMap != null) {
            if (paramsMap.containsKey("billNo")) {
                String billNo = (String) paramsMap.get("billNo");
                this.getModel().setValue("bill_no", billNo);
            }
            if (paramsMap.containsKey("productId")) {
                String productId = (String) paramsMap.get("productId");
                this.getModel().setValue("product_id", productId);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the same visibility logic as propertyChanged once data is bound, so the first
        // layout matches whatever front_system already holds.
        DynamicObject frontSystem = (DynamicObject) this.getModel().getValue("front_system");
        if (frontSystem == null) {
            hideField();
            return;
        }
        String systemCode = frontSystem.getString("number");
        displayField(systemCode);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            //先判断系统
            DynamicObject frontSystemObject = (DynamicObject) this.getModel().getValue("front_system");
            // The system is checked first because its code decides both the required inputs and
            // the downstream handler; this error is shown on the parent view.
            if (frontSystemObject == null) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("当前业务系统不能为空！", "SimPopBoxGetBillDataPlugin_0", "imc-sim-webapi", new Object[0]));
                return;
            }
            //根据对应系统的不同，重新定义调用不同的接口，以及需要传递的参数信息，先进行各个参数组装
            String systemCode = frontSystemObject.getString("number");
            // Collects validation messages from getParamContentBySystem; any text here aborts the
            // request, and the JSON built alongside it is discarded.
            StringBuilder sb = new StringBuilder();
            //根据系统名称不同，获取页面对应的参数信息
            JSONObject paramContent = getParamContentBySystem(systemCode, sb);
            if (StringUtils.isNotEmpty(sb.toString())) {
                this.getView().showErrorNotification(sb.toString());
                return;
            }
            JSONObject paramObject = new JSONObject();
            //对系统名称做特殊处理，接顺共用一套接口
            if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_JIE_SHUN_GZPK.getCode(), BillCenterSystemEnum.SYSTEM_JIE_SHUN_ZHPK.getCode()})) {
                systemCode = "JieShun";
            } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(), BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode(), BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode()})) {
                systemCode = "PW";
            }
            // Request shape is {"systemCode": mapped code, "paramContent": the per-system object
            // built above}.
            paramObject.put("systemCode", systemCode);
            paramObject.put("paramContent", paramContent);
            logger.info("测试相关的请求数据是:{}", SerializationUtils.toJsonString(paramObject));
            //调用获取数据的方法
            List<BillVo> applyBillList = ExternalSystemDataHandler.getExternalSystemData(paramObject);
            logger.info("applyBillList的内容是:{}，返回的大小对象是：{}", applyBillList.toString(), applyBillList.size());
            //调用推送的方法
            if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_OPERA_GZCLXJH.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_CHIMEL.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_PANDAH.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_HQBH.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_PH.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_CH.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_YH.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_MSH.getCode()})) {
                //如果是Opera系统，只存表，其它的不进行任何操作
                logger.info("Opera的订单数据只存表！");
                // The Opera codes are never remapped above, so this check still sees the original
                // code; for them the fetch is the whole job and no bill generation follows.
                this.getView().showSuccessNotification(ResManager.loadKDString("拉取数据成功！", "SimPopBoxGetBillDataPlugin_1", "imc-sim-webapi", new Object[0]));
                return;
            }
            String userId = "USER_ID_PLACEHOLDER";
            SimCommonPushBillLogic simCommonPushBillLogic = new SimCommonPushBillLogic();
            // Uses the possibly remapped code, so the JieShun and PW groups each share one
            // generation path.
            ApiResult apiResult = simCommonPushBillLogic.dealPushGenerateBillMethod(applyBillList, userId, systemCode);
            // Error code "0" counts as success; any other code shows the returned message through
            // the %1$s placeholder, and a null result gets its own failure message.
            if (apiResult != null) {
                //处理结果操作
                if ("0".equals(apiResult.getErrorCode())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("生成开票申请单成功！", "SimPopBoxGetBillDataPlugin_2", "imc-sim-webapi", new Object[0]));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("生成开票申请单失败，原因是:%1$s", "SimPopBoxGetBillDataPlugin_12", "imc-sim-webapi", new Object[0]), apiResult.getMessage()));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("生成开票申请单失败，返回结果为空！", "SimPopBoxGetBillDataPlugin_4", "imc-sim-webapi", new Object[0]));
            }
        }
    }

    /**
     * Reads the inputs the chosen system needs from the model, appends one message per missing
     * input to sb, and returns that system's JSON body, building it even when a message was added.
     * Matching ignores case. An unrecognised code yields an empty object and no message, so click
     * still calls the data handler for it. The groups mirror displayField, except that
     * SYSTEM_CENTER_ELECTRONICS_9999 gets its own branch here.
     */
    private JSONObject getParamContentBySystem(String systemCode, StringBuilder sb) {
        JSONObject jsonObject;
        if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_OPERA_GZCLXJH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_CHIMEL.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_PANDAH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_HQBH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_PH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_CH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_YH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_MSH.getCode()})) {
            //Opera系统
            String billNo = (String) this.getModel().getValue("bill_no");
            String phoneNo = (String) this.getModel().getValue("phone_no");
            // Either value is enough, and the message appears only when both are empty; both keys
            // are still sent, one of them possibly empty.
            if (StringUtils.isEmpty(billNo) && StringUtils.isEmpty(phoneNo)) {
                sb.append("请输入手机号码或账单编号！");
            }
            jsonObject = new JSONObject();
            jsonObject.put("billNo", billNo);
            jsonObject.put("phoneNumber", phoneNo);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_FU_SHI_IMAGE.getCode()
                , BillCenterSystemEnum.SYSTEM_JIE_SHUN.getCode()
                , BillCenterSystemEnum.SYSTEM_JIE_SHUN_GZPK.getCode()
                , BillCenterSystemEnum.SYSTEM_JIE_SHUN_ZHPK.getCode()
                , BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode()})) {
            //富士影像系统、接顺系统、新税务平台系统
            String billNo = (String) this.getModel().getValue("bill_no");
            if (StringUtils.isEmpty(billNo)) {
                sb.append(ResManager.loadKDString("请输入账单编号！", "SimPopBoxGetBillDataPlugin_5", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            jsonObject = new JSONObject();
            jsonObject.put("billNo", billNo);
        } else if (StringUtils.equalsIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_CENTER_ELECTRONICS_9999.getCode())) {
            //电子中心
            jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            String billNoStr = (String) this.getModel().getValue("bill_no");
            if (StringUtils.isEmpty(billNoStr)) {
                sb.append(ResManager.loadKDString("请输入账单编号集合！", "SimPopBoxGetBillDataPlugin_7", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            //多个账单编号以分号分隔
            String[] billNos = StringUtils.isEmpty(billNoStr) ? new String[0] : billNoStr.split(";");
            for (String billNo : billNos) {
                JSONObject subObject = new JSONObject();
                subObject.put("billNo", billNo);
                jsonArray.add(subObject);
            }
            jsonObject.put("billNoList", jsonArray);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(), BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode()
                , BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode(), BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode()})) {
            //Gala系统
            String billNo = (String) this.getModel().getValue("bill_no");
            Date date = (Date) this.getModel().getValue("date");
            if (StringUtils.isEmpty(billNo)) {
                sb.append(ResManager.loadKDString("请输入账单编号！", "SimPopBoxGetBillDataPlugin_5", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            if (date == null) {
                sb.append(ResManager.loadKDString("请输入开票日期！", "SimPopBoxGetBillDataPlugin_8", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            jsonObject = new JSONObject();
            // This interface takes the bill number under codeNo and the date formatted as
            // yyyy-MM-dd.
            jsonObject.put("codeNo", billNo);
            jsonObject.put("date", DateUtils.format(date, "yyyy-MM-dd"));
        } else if (StringUtils.equalsIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_FU_JI.getCode())) {
            //富基
            String syjh = (String) this.getModel().getValue("syjh");
            String fphm = (String) this.getModel().getValue("fphm");
            if (StringUtils.isEmpty(syjh)) {
                sb.append(ResManager.loadKDString("请输入收银机号！", "SimPopBoxGetBillDataPlugin_9", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            if (StringUtils.isEmpty(fphm)) {
                sb.append(ResManager.loadKDString("请输入小票号码！", "SimPopBoxGetBillDataPlugin_10", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            jsonObject = new JSONObject();
            jsonObject.put("SYJH", syjh);
            jsonObject.put("FPHM", fphm);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_HERO_GZCLXJH1.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_PANDAH1.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_MSH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_CHIMEL1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_HQBH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_PH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_CH1.getCode()})) {
            // The bill number goes out as checkNumber, and the code as selected (before any
            // remapping in click) goes out as businessSystemId, because click remaps only after
            // this method returns.
            String billNo = (String) this.getModel().getValue("bill_no");
            Date date = (Date) this.getModel().getValue("date");
            String location = (String) this.getModel().getValue("location");
            if (StringUtils.isEmpty(billNo)) {
                sb.append(ResManager.loadKDString("请输入账单编号！", "SimPopBoxGetBillDataPlugin_5", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            if (date == null) {
                sb.append(ResManager.loadKDString("请输入开票日期！", "SimPopBoxGetBillDataPlugin_8", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            if (StringUtils.isEmpty(location)) {
                sb.append(ResManager.loadKDString("地理位置编码！", "SimPopBoxGetBillDataPlugin_11", "imc-sim-webapi", new Object[0])).append("\r\n");
            }
            jsonObject = new JSONObject();
            jsonObject.put("location", location);
            jsonObject.put("businessDate", DateUtils.format(date, "yyyy-MM-dd"));
            jsonObject.put("checkNumber", billNo);
            jsonObject.put("businessSystemId", systemCode);
        } else {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals("front_system", name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is read; a cleared value hides and blanks every input.
            DynamicObject frontSystem = (DynamicObject) changeSet[0].getNewValue();
            if (frontSystem == null) {
                hideField();
                return;
            }
            String systemCode = frontSystem.getString("number");
            displayField(systemCode);
        }
    }

    /**
     * Always starts from a blank, fully hidden state, so switching systems discards whatever was
     * typed for the previous one. It then reveals just the fields that getParamContentBySystem
     * reads for that code. A code in no group leaves everything hidden, and product_id is neither
     * shown nor hidden here.
     */
    private void displayField(String systemCode) {
        //先隐藏所有字段信息
        hideField();
        String[] systemCodes;
        if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_OPERA_GZCLXJH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_CHIMEL.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_PANDAH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_HQBH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_PH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_CH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_YH.getCode()
                , BillCenterSystemEnum.SYSTEM_OPERA_MSH.getCode()})) {
            this.getView().setVisible(true, new String[]{"bill_no"});
            this.getView().setVisible(true, new String[]{"phone_no"});
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_CENTER_ELECTRONICS_9999.getCode()
                ,BillCenterSystemEnum.SYSTEM_FU_SHI_IMAGE.getCode()
                , BillCenterSystemEnum.SYSTEM_JIE_SHUN.getCode()
                , BillCenterSystemEnum.SYSTEM_JIE_SHUN_GZPK.getCode()
                , BillCenterSystemEnum.SYSTEM_JIE_SHUN_ZHPK.getCode()
                , BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode()})) {
            this.getView().setVisible(true, new String[]{"bill_no"});
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(), BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode()
                , BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode(), BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode()})) {
            systemCodes = new String[]{"bill_no", "date"};
            this.getView().setVisible(true, systemCodes);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_FU_JI.getCode()})) {
            systemCodes = new String[]{"syjh", "fphm"};
            this.getView().setVisible(true, systemCodes);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_HERO_GZCLXJH1.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_PANDAH1.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_MSH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_CHIMEL1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_HQBH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_PH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_CH1.getCode()})) {
            systemCodes = new String[]{"bill_no", "date", "location"};
            this.getView().setVisible(true, systemCodes);
        }


    }

    /**
     * Values are blanked before hiding, so input left in a now-hidden field does not reach the
     * request; the key list matches fields.
     */
    private void hideField() {
        setFieldNull();
        this.getView().setVisible(false, new String[]{"bill_no", "date", "syjh", "fphm", "location", "phone_no"});
    }

    /**
     * Every input that any system branch reads. product_id is not included, so a value seeded from
     * params survives a system change.
     */
    private String[] fields = {"bill_no", "date", "syjh", "fphm", "location", "phone_no"};

    private void setFieldNull() {
        for (String field : fields) {
            this.getModel().setValue(field, "");
        }
    }
}
