package kd.fi.bcm.business.template.model;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A dimension member chosen in a template, with the range (scope) taken from it: 10 the member
 * itself, other values its children, descendants and so on.
 */
public class Member extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    public int getScope() {
        Object scope = get("scope");
        // An unset scope reads as 10, the member itself. Any stored Number is narrowed with
        // intValue.
        return scope == null ? 10 : ((Number) scope).intValue();
    }

    public void setScope(int scope) {
        put("scope", scope);
    }

    /**
     * Takes id, name and number from a cached member node of the member entity.
     */
    public void loadSimpleDynamicObject(IDNumberTreeNode node, String entityNumber) {
        // Only id, name, number and entity number come from the node. Dimension and scope keep
        // whatever they held before.
        setId(node.getId());
        setName(node.getName());
        setNumber(node.getNumber());
        setDataEntityNumber(entityNumber);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Dimension and scope are included on top of the base class's fields.
        return super.isIncludeField(key) || "dimension".equals(key) || "scope".equals(key);
    }
}
