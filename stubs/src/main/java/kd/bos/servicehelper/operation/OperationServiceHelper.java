// Stand-in for the host platform's operation service: runs an entity's operation, as its metadata describes it, on records in the store.
package kd.bos.servicehelper.operation;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.OrgViews;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Runs the operation (save, delete, enable, disable) on each record; a failure stops it with its message. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        JSONObject meta = Meta.raw(entityNumber);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject spec = ops == null || ops.getJSONObject(operationKey) == null ? new JSONObject()
            : ops.getJSONObject(operationKey);
        String type = spec.getString("type") == null ? operationKey : spec.getString("type");
        JSONObject orgView = spec.getJSONObject("orgView");
        OperationResult result = new OperationResult();
        try {
            for (DynamicObject data : dataEntities) {
                switch (type) {
                    case "save":
                        if (orgView != null) {
                            OrgViews.save(data, orgView);
                        }
                        Store.get().save(data);
                        break;
                    case "delete":
                        if (orgView != null) {
                            OrgViews.remove(data, orgView);
                        }
                        if (data.getPkValue() != null) {
                            Store.get().delete(Meta.entityType(entityNumber), List.of(data.getPkValue()));
                        }
                        break;
                    case "enable":
                    case "disable":
                        data.set("enable", "enable".equals(type) ? "1" : "0");
                        Store.get().save(data);
                        break;
                    default:
                        throw new IllegalStateException("operation " + operationKey + " is not defined on " + entityNumber);
                }
                result.getSuccessPkIds().add(data.getPkValue());
            }
        } catch (IllegalStateException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
