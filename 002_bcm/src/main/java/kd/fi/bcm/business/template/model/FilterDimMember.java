package kd.fi.bcm.business.template.model;

/**
 * A member of a filter dimension: a dimension member, or (custom) a value of a defined property.
 */
public class FilterDimMember extends Member {

    private static final long serialVersionUID = 1L;

    public boolean isCustom() {
        // An absent or null value reads as false.
        return Boolean.TRUE.equals(get("custom"));
    }

    public void setCustom(boolean custom) {
        put("custom", custom);
    }

    public MembProperty getMembProperty() {
        return (MembProperty) get("membproperty");
    }

    public void setMembProperty(MembProperty membProperty) {
        put("membproperty", membProperty);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Kept out of the plain fields, so neither key is copied to a same-named field of the
        // entity when saved.
        return super.isIncludeField(key) || "custom".equals(key) || "membproperty".equals(key);
    }
}
