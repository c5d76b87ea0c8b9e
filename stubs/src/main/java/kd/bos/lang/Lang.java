// Stand-in for the host platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language's locale; its text is the language's name, such as zh_CN. */
    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }
}
