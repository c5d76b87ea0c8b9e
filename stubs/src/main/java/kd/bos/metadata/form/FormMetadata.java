// Stand-in for the host platform's form design metadata: a form's number, its control metadata and its entity.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
    private final String key;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public FormMetadata(String key) {
        this.key = key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
