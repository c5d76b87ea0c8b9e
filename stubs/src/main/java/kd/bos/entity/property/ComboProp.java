// Stand-in for the host platform's combo property: a value chosen from listed items (a field of its own, not a text field).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    /** The combo's items, value to caption. */
    public Map<String, String> getItems() {
        return items;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }

    /** The combo's items as value and caption pairs. */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        java.util.List<kd.bos.entity.ValueMapItem> list = new java.util.ArrayList<>();
        items.forEach((value, caption) -> list.add(new kd.bos.entity.ValueMapItem(value,
            new kd.bos.dataentity.entity.LocaleString(caption))));
        return list;
    }
}
