// Stand-in for the host platform's multi-language text: values by locale, read in the request's
// locale (zh_CN unless set).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The value in one locale. */
    public LocaleString(String locale, String value) {
        put(locale, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    /**
     * Always reads zh_CN, else any value; the platform's reads the request's language.
     */
    @Override
    public String getLocaleValue() {
        String v = get(DEFAULT_LOCALE);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT_LOCALE, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
