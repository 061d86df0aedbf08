package kd.fi.bcm.business.report.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.IPageCache;

/**
 * A page cache for code that runs without a page: the values live in this object.
 */
public class NoPluginCache implements IPageCache {

    /**
     * Each instance gets its own random page id, so two instances never share one.
     */
    private final String pageId = UUID.randomUUID().toString();

    /**
     * The values live only in this object and are gone with it.
     */
    private final Map<String, String> values = new HashMap<>(16);

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
