// Stand-in for the host platform's multi-language text property: holds a LocaleString.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object getDefaultValue() {
        return new LocaleString();
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof LocaleString) {
            return value;
        }
        return new LocaleString(value == null ? "" : value.toString());
    }
}
