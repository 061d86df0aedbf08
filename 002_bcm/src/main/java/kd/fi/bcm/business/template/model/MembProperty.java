/*
 * Holds one chosen value of a defined property, by id, name and number, together with the range it
 * is taken with and the defined property it belongs to. PageDimPropEntry fills it when loading and
 * reads its id and scope when saving.
 */
package kd.fi.bcm.business.template.model;

/**
 * A value of a defined property (bcm_definedpropertyvalue) chosen in a template, with its scope.
 */
public class MembProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public MembProperty() {
        setDataEntityNumber("bcm_definedpropertyvalue");
    }

    public int getScope() {
        // A missing scope reads as 10, the same default Member uses.
        Object scope = get("scope");
        return scope == null ? 10 : ((Number) scope).intValue();
    }

    public void setScope(int scope) {
        put("scope", scope);
    }

    public CustomProperty getCustomProperty() {
        return (CustomProperty) get("customproperty");
    }

    public void setCustomProperty(CustomProperty customProperty) {
        put("customproperty", customProperty);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "scope".equals(key);
    }
}
