// Stand-in for the ERP platform host: a field of an entity or form.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
