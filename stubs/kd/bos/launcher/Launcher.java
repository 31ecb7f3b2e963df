// Stand-in for the ERP platform host: runs request files in order, in one process, and prints each result.
package kd.bos.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import outside.OutsideServer;

public class Launcher {
    public static void main(String[] args) throws Exception {
        try {
            for (String file : args) {
                JSONObject request = JSON.parseObject(Files.readString(Path.of(file), StandardCharsets.UTF_8));
                System.out.println(file + ": " + JSON.toJSONString(run(request)));
            }
        } finally {
            OutsideServer.stop();
        }
    }

    public static Object run(JSONObject request) throws Exception {
        OutsideServer.start();
        if (request.containsKey("outside")) {
            return JSON.parse(OutsideHttpHelper.post(request.getString("outside"), request.getString("path"), request.getString("data")));
        }
        if (request.containsKey("task")) {
            AbstractTask task = (AbstractTask) Class.forName(request.getString("task")).getDeclaredConstructor().newInstance();
            JSONObject params = request.getJSONObject("params");
            task.execute(RequestContext.get(), params == null ? new JSONObject() : params);
            return "done";
        }
        RequestVo requestVo = new RequestVo();
        requestVo.setBusinessSystemCode(request.getString("businessSystemCode"));
        requestVo.setInterfaceCode(request.getString("interfaceCode"));
        Object data = request.get("data");
        requestVo.setData(data == null || data instanceof String ? (String) data : JSON.toJSONString(data));
        OpenApiService service = (OpenApiService) Class.forName(request.getString("service")).getDeclaredConstructor().newInstance();
        try {
            return service.processer(requestVo);
        } catch (RuntimeException e) {
            // as the host's open-API gateway does, a failure the service throws is answered as a failed result
            return ApiResult.fail(e.getMessage());
        }
    }
}
