/*
 * Collects a resource's text for each language.
 */
package kd.fi.bcm.common.util;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * 多语言文本
 */
public class LanguageTranslateUtil {

    private LanguageTranslateUtil() {
    }

    /**
     * 资源在各语言下的文本
     */
    public static Map<Lang, String> getTranslate(String description, String resourceID, String systemType) {
        Map<Lang, String> texts = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.values()) {
            // One entry per Lang value, each loaded with the same description, resource id and
            // system type; the EnumMap keeps Lang order.
            texts.put(lang, ResManager.loadKDString(description, resourceID, systemType, new Object[0]));
        }
        return texts;
    }
}
