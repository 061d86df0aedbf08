// Stand-in for the host platform's context of a list column: the entity type listed and whether
// the list is a lookup list.
package kd.bos.list;

public class ListColumnContext {

    private final Object entityType;
    private final boolean lookUp;

    public ListColumnContext(Object entityType, boolean lookUp) {
        this.entityType = entityType;
        this.lookUp = lookUp;
    }

    public Object getEntityType() {
        return entityType;
    }

    public boolean isLookUp() {
        return lookUp;
    }
}
