// Stand-in for the host platform's entry grid design metadata: the grid and its column (field) metadata.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ContainerAp {
    @Override
    protected String getType() {
        return "entrygrid";
    }

    /** The grid as the client receives it: its columns, one a field. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp item : getItems()) {
            columns.add(item.createControl());
        }
        map.remove("items");
        map.put("columns", columns);
        return map;
    }

    @Override
    protected Control newControl() {
        return new EntryGrid();
    }
}
