// Stand-in for the host platform's multi-language value rows: one row (localeid and the text under the field's name) per locale; read as text it is the current locale's text.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
    private final String text;

    private LocaleDynamicObjectCollection(DynamicObjectType type, String text) {
        super(type, null);
        this.text = text;
    }

    /** The rows of a multi-language value of the named field. */
    public static LocaleDynamicObjectCollection of(String fieldName, ILocaleString value) {
        DynamicObjectType type = new DynamicObjectType(fieldName + "_l");
        for (String name : new String[] {"localeid", fieldName}) {
            TextProp prop = new TextProp();
            prop.setName(name);
            type.registerProperty(prop);
        }
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(type,
            value == null ? null : value.getLocaleValue());
        if (value != null) {
            for (Map.Entry<String, String> locale : value.entrySet()) {
                DynamicObject row = new DynamicObject(type);
                row.set("localeid", locale.getKey());
                row.set(fieldName, locale.getValue());
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
