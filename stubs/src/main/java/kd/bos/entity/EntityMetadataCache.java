// Stand-in for the host platform's metadata cache: entity types built from metadata/<number>.json.
package kd.bos.entity;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return host.Meta.entityType(number);
    }
}
