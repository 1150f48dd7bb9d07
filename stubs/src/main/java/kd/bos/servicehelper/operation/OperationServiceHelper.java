// Stands in for the host platform: the "save" and "delete" operations on the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    /**
     * Saving runs no validation and always succeeds, where the platform applies the operation's
     * validators. The option argument is ignored.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        for (Object item : data) {
            if ("save".equals(opKey)) {
                DataStore.save((DynamicObject) item);
            } else if ("delete".equals(opKey) && !DataStore.delete(entity, item)) {
                String msg = "The data " + item + " does not exist or has been deleted.";
                result.setSuccess(false);
                result.setMessage(msg);
                result.getAllErrorOrValidateInfo().add(() -> msg);
            }
        }
        return result;
    }
}
