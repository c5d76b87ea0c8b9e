// Stand-in for the host platform's entry grid binding event: the entry's rows and the payload sent to the grid.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<RowDataEntity> rows;
    private final transient Map<String, Object> data;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows, Map<String, Object> data) {
        super(source);
        this.rows = rows;
        this.data = data;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
