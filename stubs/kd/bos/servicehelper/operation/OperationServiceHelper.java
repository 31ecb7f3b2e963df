// Stand-in for the ERP platform host: runs an entity operation; "save" and "openinvoice" (whose first step is saving) store the records,
// any other runs the operation plug-in operations.properties registers for the entity (as the host's metadata does), then stores them.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    private static final Properties PLUGINS = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream("operations.properties")) {
            PLUGINS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The option argument is ignored in this stub.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        String plugin = PLUGINS.getProperty(entity + "." + operation);
        if (!"save".equals(operation) && !"openinvoice".equals(operation) && plugin == null) {
            result.getErrors().add("不支持的操作：" + operation);
            return result;
        }
        for (DynamicObject record : records) {
            if (!entity.equals(record.getEntityName())) {
                result.getErrors().add("单据不是" + entity);
            }
        }
        // Only the plug-in's beginOperationTransaction step runs here, whereas the platform host
        // also runs the plug-in's other operation events, such as its validators and the steps
        // after the transaction.
        if (result.isSuccess() && plugin != null) {
            try {
                ((AbstractOperationServicePlugIn) Class.forName(plugin).getDeclaredConstructor().newInstance())
                        .beginOperationTransaction(new BeginOperationTransactionArgs(records));
            } catch (KDBizException e) {
                result.getErrors().add(e.getMessage());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (result.isSuccess()) {
            SaveServiceHelper.save(records);
        }
        return result;
    }

    /** The operation on the stored records with the ids. */
    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        DynamicObject[] records = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            records[i] = BusinessDataServiceHelper.loadSingle(ids[i], entity);
        }
        return executeOperate(operation, entity, records, option);
    }
}
