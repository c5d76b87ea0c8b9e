// Stand-in for the host platform's form configuration: the entity a form edits.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The entity's number; "empty" for a form without an entity of its own. */
    public String getEntityTypeId() {
        return entityTypeId;
    }
}
