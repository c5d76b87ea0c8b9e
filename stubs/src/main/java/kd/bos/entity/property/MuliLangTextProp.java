// Stand-in for the host platform's multi-language text property: holds a LocaleString; values read or made from text are OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof LocaleString) {
            return value;
        }
        return new OrmLocaleValue(value == null ? "" : value.toString());
    }
}
