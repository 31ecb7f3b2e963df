// Stand-in for the invoice-management app's service (imc/invsm) that keeps the EAS callback configuration.
package kd.imc.invsm;

import com.alibaba.fastjson.JSON;

import kd.imc.bdm.common.constant.EasCallBackConfigVo;

public class EasCallBackConfigInitService {
    private static EasCallBackConfigVo config;

    public void initConfig(EasCallBackConfigVo newConfig) {
        if (newConfig == null) {
            throw new IllegalArgumentException("回调配置为空，无法初始化");
        }
        config = newConfig;
        System.err.println("INFO EasCallBackConfigInitService: kept " + JSON.toJSONString(newConfig));
    }

    public static EasCallBackConfigVo getConfig() {
        return config;
    }
}
