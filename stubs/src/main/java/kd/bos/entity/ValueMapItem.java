// Stand-in for the host platform's combo item of a property: its value and caption.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    /** An item with an image key, which the stand-in does not show. */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this(value, name);
    }
}
