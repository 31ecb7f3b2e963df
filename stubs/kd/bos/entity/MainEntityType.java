// Stand-in for the ERP platform host: the metadata of an entity, known here by its name.
package kd.bos.entity;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(name);
    }
}
