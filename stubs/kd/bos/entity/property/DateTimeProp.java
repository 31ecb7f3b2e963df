// Stand-in for the ERP platform host: a date and time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateTimeProp implements IDataEntityProperty {
    private final String name;

    public DateTimeProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
