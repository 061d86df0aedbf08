package kd.fi.bcm.business.util;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * 多语言工具: texts of several languages as one multi-language value.
 */
public class LanguageUtil {

    private LanguageUtil() {
    }

    /** The text with its translations (the text itself for the languages without one). */
    public static LocaleString getName(String text, Map<Lang, String> translations) {
        LocaleString ls = new LocaleString(text);
        if (translations != null) {
            // Keys are Lang enum names. A null translation falls back to the base text rather than
            // storing null.
            translations.forEach((lang, value) -> ls.put(lang.name(), value == null ? text : value));
        }
        return ls;
    }

    /** The text of the resource key (the text given where the resource has none). */
    public static LocaleString getValue(String text, String resKey, String project) {
        String value = ResManager.loadKDString(text, resKey, project, new Object[0]);
        // A null or empty resource value falls back to the text given.
        return new LocaleString(value == null || value.isEmpty() ? text : value);
    }
}
