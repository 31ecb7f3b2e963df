// Stand-in for the ERP platform host: runs an entity operation; "save" and "openinvoice" (whose first step is saving) store the records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operation) && !"openinvoice".equals(operation)) {
            result.getErrors().add("不支持的操作：" + operation);
            return result;
        }
        for (DynamicObject record : records) {
            if (!entity.equals(record.getEntityName())) {
                result.getErrors().add("单据不是" + entity);
            }
        }
        if (result.isSuccess()) {
            SaveServiceHelper.save(records);
        }
        return result;
    }
}
