package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.OutsideHttpHelper;

/**
 * Pulls bills from a business system.
 */
public class ExternalSystemDataHandler {

    private static final Log LOG = LogFactory.getLog(ExternalSystemDataHandler.class);

    /** A pull request for the scan's system (sysSource), its parameters those of the scan. */
    public static JSONObject createRequestParam(JSONObject param) {
        JSONObject request = new JSONObject();
        request.put("systemCode", param.getString("sysSource"));
        request.put("paramContent", param);
        return request;
    }

    /** The bills the system (systemCode) has for what paramContent names; none when it refuses. */
    public static List<BillVo> getExternalSystemData(JSONObject paramObject) {
        JSONObject reply = JSON.parseObject(OutsideHttpHelper.post("bizsys", "/bill/query", paramObject.toJSONString()));
        if (!reply.getBooleanValue("success")) {
            LOG.error("拉取业务系统账单失败：" + reply.getString("description"));
            return new ArrayList<>();
        }
        return reply.getJSONArray("data").toJavaList(BillVo.class);
    }
}
