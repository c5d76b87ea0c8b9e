// Stand-in for the host platform's container design metadata: a control metadata holding child metadata.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    protected String getType() {
        return "container";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }

    @Override
    public Container buildRuntimeControl() {
        Container container = (Container)super.buildRuntimeControl();
        for (ControlAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }

    @Override
    protected Control newControl() {
        return new Container();
    }
}
