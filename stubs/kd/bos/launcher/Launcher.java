// Stand-in for the ERP platform host: runs request files in order, in one process, and prints each result.
package kd.bos.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.OutsideHttpHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import outside.OutsideServer;

public class Launcher {
    public static void main(String[] args) throws Exception {
        try {
            for (String file : args) {
                JSONObject request = JSON.parseObject(Files.readString(Path.of(file), StandardCharsets.UTF_8), Feature.OrderedField);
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
        if (request.containsKey("form")) {
            return runForm(request);
        }
        if (request.containsKey("task")) {
            AbstractTask task = (AbstractTask) Class.forName(request.getString("task")).getDeclaredConstructor().newInstance();
            JSONObject params = request.getJSONObject("params");
            task.execute(RequestContext.get(), params == null ? new JSONObject() : params);
            return "done";
        }
        RequestContext.get().setOrgId(request.getLongValue("orgId"));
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

    /**
     * Opens the form with its plug-in (registerListener, afterCreateNewData with the params, afterBindData),
     * then, as a user would, enters each value in order (each firing propertyChanged) and clicks the control;
     * gives what the view shows: notifications (the parent view's too), visibility, enabling, whether it closed.
     * A value {"entity": ..., "number": ...} is that base-data record, a yyyy-MM-dd text a date.
     */
    private static Object runForm(JSONObject request) throws Exception {
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(request.getString("form")).getDeclaredConstructor().newInstance();
        IFormView view = new IFormView();
        plugin.setView(view);
        if (request.getJSONObject("params") != null) {
            view.getFormShowParameter().getCustomParams().putAll(request.getJSONObject("params"));
        }
        EventObject event = new EventObject(plugin);
        plugin.registerListener(event);
        plugin.afterCreateNewData(event);
        plugin.afterBindData(event);
        JSONObject values = request.getJSONObject("values");
        for (String field : values == null ? new JSONObject().keySet() : values.keySet()) {
            Object value = values.get(field);
            if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                value = BusinessDataServiceHelper.loadSingle(ref.getString("entity"), "", new QFilter("number", "=", ref.getString("number")).toArray());
            } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
                value = new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            }
            view.getModel().setValue(field, value);
            plugin.propertyChanged(new PropertyChangedArgs(() -> field, new ChangeData[]{new ChangeData(view.getModel().getValue(field))}));
        }
        String click = request.getString("click");
        if (click != null && view.getClickListeners().contains(click)) {
            plugin.click(new EventObject(new Control(click)));
        }
        JSONObject shown = new JSONObject(true);
        List<String> notifications = new ArrayList<>(view.getNotifications());
        view.getParentView().getNotifications().forEach(n -> notifications.add("parent " + n));
        shown.put("notifications", notifications);
        shown.put("visible", view.getVisible());
        shown.put("enabled", view.getEnabled());
        shown.put("closed", view.isClosed());
        return shown;
    }
}
