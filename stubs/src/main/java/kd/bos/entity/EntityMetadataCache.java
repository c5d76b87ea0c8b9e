// Stand-in for the host platform's metadata cache: entity types built from metadata/<number>.json.
package kd.bos.entity;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return host.Meta.entityType(number);
    }

    /**
     * The entity's permission control, from its metadata's "permission" ({controlFunction, dimension}); an entity
     * controls function permissions unless its metadata says otherwise. An unknown entity throws.
     */
    public static PermissionControlType getPermissionControlType(String number) {
        com.alibaba.fastjson.JSONObject meta = host.Meta.raw(number);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for entity " + number);
        }
        com.alibaba.fastjson.JSONObject permission = meta.getJSONObject("permission");
        boolean controlFunction = permission == null || !Boolean.FALSE.equals(permission.getBoolean("controlFunction"));
        return new PermissionControlType(controlFunction, permission == null ? null : permission.getString("dimension"));
    }

    /** The entity's operations: its metadata's "operations" may name another save operation ("saveOperation"). */
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String number) {
        com.alibaba.fastjson.JSONObject meta = host.Meta.raw(number);
        String save = meta == null || meta.getString("saveOperation") == null ? "save" : meta.getString("saveOperation");
        return new kd.bos.entity.operate.Operations(save);
    }
}
