package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

/**
 * 拓展数据模型字段的过滤项：字段编码、条件（in、like、&gt;、&lt;、is null、is not null）和取值。
 */
public class XDMDimensionFilterItem {

    private String name;

    private String condition;

    /**
     * Fixed list returned live; callers fill it through getValues.
     */
    private final List<Object> values = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // E.g. "f1 in [a, b]"; a missing name or condition prints as "null".
        return name + " " + condition + " " + values;
    }
}
