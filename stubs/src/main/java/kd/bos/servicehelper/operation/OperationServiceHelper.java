// Stand-in for the host platform's operation service: runs an entity's operation, as its metadata describes it, on records in the store.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Runs the operation (save, submit, audit, update, delete, enable, disable) on each record; a failure stops it with its message. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        JSONObject meta = Meta.raw(entityNumber);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject spec = ops == null || ops.getJSONObject(operationKey) == null ? new JSONObject()
            : ops.getJSONObject(operationKey);
        String type = spec.getString("type") == null ? operationKey : spec.getString("type");
        OperationResult result = new OperationResult();
        try {
            for (DynamicObject data : dataEntities) {
                if (!Operations.stores(type)) {
                    throw new IllegalStateException("operation " + operationKey + " is not defined on " + entityNumber);
                }
                Operations.run(type, spec, data, option);
                result.getSuccessPkIds().add(data.getPkValue());
            }
        } catch (IllegalStateException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
