// Stand-in for the host platform's multi-language text: values per locale, read in the current language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String currentLocale() {
        return RequestContext.get().getLang().name();
    }

    @Override
    public String getLocaleValue() {
        String value = get(currentLocale());
        if (value == null) {
            value = get(DEFAULT_LOCALE);
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(currentLocale(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
