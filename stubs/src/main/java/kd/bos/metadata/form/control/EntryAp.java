// Stand-in for the host platform's entry grid design metadata: the grid and its column (field) metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp {
    @Override
    protected String getType() {
        return "entrygrid";
    }

    /** The grid as the client receives it: its columns, one a field. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("columns", map.remove("items"));
        return map;
    }

    @Override
    protected Control newControl() {
        return new EntryGrid();
    }
}
