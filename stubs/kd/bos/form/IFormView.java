// Stand-in for the ERP platform host: a form's view, keeping what the plug-in did to it (notifications, visibility, enabling, closing).
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

public class IFormView {
    private final IDataModel model = new IDataModel();
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Set<String> clickListeners = new LinkedHashSet<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private IFormView parentView;
    private boolean closed;

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public Set<String> getClickListeners() {
        return clickListeners;
    }

    public IFormView getParentView() {
        if (parentView == null) {
            parentView = new IFormView();
        }
        return parentView;
    }

    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void close() {
        closed = true;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public boolean isClosed() {
        return closed;
    }
}
