// Stand-in for the host platform's languages: the request's language, zh_CN by default.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN("zh-CN"), en_US("en-US"), zh_TW("zh-TW");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** The language of the current request (its tag or name); the default one when none is set. */
    public static Lang get() {
        RequestContext rc = RequestContext.get();
        String lang = rc == null ? null : rc.getLang();
        if (lang != null) {
            for (Lang l : values()) {
                if (l.name().equalsIgnoreCase(lang) || l.langTag.equalsIgnoreCase(lang)) {
                    return l;
                }
            }
        }
        return defaultLang();
    }
}
