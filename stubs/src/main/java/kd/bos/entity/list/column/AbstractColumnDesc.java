// Stand-in for the host platform's list column: its key and the field it shows.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;
    private final String fieldKey;

    protected AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
