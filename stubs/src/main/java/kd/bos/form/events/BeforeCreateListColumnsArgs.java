// Stand-in for the host platform's event before a list makes its columns; plug-ins may add or remove columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = new ArrayList<>(listColumns);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
