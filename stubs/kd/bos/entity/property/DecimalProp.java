// Stand-in for the ERP platform host: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalProp implements IDataEntityProperty {
    private final String name;

    public DecimalProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
