// Stand-in for the ERP platform host: what a form was opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
