// Stand-in for the ERP platform host: what every data entity has, its primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
