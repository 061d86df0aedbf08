package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * The source side of a combined member mapping of a data-integration scheme on one source
 * dimension: its scope and members (those of an include/not-include scope also in the in-list).
 */
public class DIMappedRowSrc {

    private String key;
    private MapScopeEnum scope;
    /**
     * Both lists only grow. toString shows the key, scope and values but not inValues.
     */
    private final List<String> values = new ArrayList<>(2);
    private final List<String> inValues = new ArrayList<>(2);

    public void setKey(String key) {
        this.key = key;
    }

    public void setScope(MapScopeEnum scope) {
        this.scope = scope;
    }

    public void addValue(String value) {
        values.add(value);
    }

    public void addInValue(String value) {
        inValues.add(value);
    }

    @Override
    public String toString() {
        return key + " " + scope + " " + values;
    }
}
