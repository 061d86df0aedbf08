/*
 * Data holder for one shareholding relation between a holding company and an invested company: id,
 * number and name of each side, the relation type and its category, and the templates dispensed to
 * that relation. Templates are kept both as an id set, where duplicates collapse, and as a list of
 * loaded DynamicObjects. This class does not keep the two in step, and setDispenseTmpls replaces
 * the list alone. Most state is exposed through public fields and getters alike, plus an untyped
 * property map.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class RelaModel {
    public long holdCompanyId;
    public String holdCompanyNum;
    public String holdCompanyName;
    public long invCompanyId;
    public String invCompanyNum;
    public String invCompanyName;
    private String relationType;
    private String categorized;
    public Set<Long> dispenseTmplIds = new HashSet<>();
    public List<DynamicObject> dispenseTmpls = new ArrayList<>(16);
    public boolean isUsedInvAdjElimTmpl = false;

    public Map<String, Object> property = new HashMap<>();

    public void put(String key, Object value) {
        property.put(key, value);
    }

    /**
     * Unchecked cast: a missing key gives null, and a wrong T fails only where the caller uses the
     * value.
     */
    public <T> T get(String key) {
        return (T) property.get(key);
    }

    public long getHoldCompanyId() {
        return holdCompanyId;
    }

    public String getHoldCompanyNum() {
        return holdCompanyNum;
    }

    public String getHoldCompanyName() {
        return holdCompanyName;
    }

    public long getInvCompanyId() {
        return invCompanyId;
    }

    public String getInvCompanyNum() {
        return invCompanyNum;
    }

    public String getInvCompanyName() {
        return invCompanyName;
    }

    public Set<Long> getDispenseTmplIds() {
        return dispenseTmplIds;
    }

    public boolean isUsedInvAdjElimTmpl() {
        return isUsedInvAdjElimTmpl;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public List<DynamicObject> getDispenseTmpls() {
        return dispenseTmpls;
    }

    public void setDispenseTmpls(List<DynamicObject> dispenseTmpls) {
        this.dispenseTmpls = dispenseTmpls;
    }
}
