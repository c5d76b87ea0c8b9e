// Stand-in for the host platform's entity design metadata: an entity's number and its items (fields).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(String key) {
        this.key = key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
