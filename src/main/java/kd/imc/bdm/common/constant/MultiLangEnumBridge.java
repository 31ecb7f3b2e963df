package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant, looked up in the resources when it is read.
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String key;

    private final String project;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.description = description;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, key, project);
    }
}
