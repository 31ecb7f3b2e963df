package kd.imc.bdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves records of the invoice-management apps.
 */
public class ImcSaveServiceHelper {

    /** Saves the record; a new one gets its id. */
    public static void save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Saves the changes of a stored record. */
    public static void update(DynamicObject record) {
        SaveServiceHelper.update(new DynamicObject[]{record});
    }

    public static void save(java.util.List<DynamicObject> records) {
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    public static void update(java.util.List<DynamicObject> records) {
        SaveServiceHelper.update(records.toArray(new DynamicObject[0]));
    }

    /** Runs the save operation on the records and gives its outcome. */
    public static OperationResult saveOperate(String entity, DynamicObject[] records, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, records, option);
    }
}
