// Stand-in for the host platform's event that asks tree list plug-ins for the list filters of the current node.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final transient List<QFilter> qFilters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }
}
