package kd.fi.bcm.business.adjust.inputReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A dimension member an entered value was resolved to, with how it is shown (number, name) and
 * extra properties such as an organisation's currency. notFoundNode stands for a value that
 * matched no member.
 */
public class DimMemberNode {

    /**
     * Shared sentinel with id 0; equals compares ids only, so any node with id 0 equals it.
     */
    public static final DimMemberNode notFoundNode = new DimMemberNode(0L, "", "");

    private final Long id;
    private final String name;
    private final String number;
    private boolean leaf;
    private StorageTypeEnum storageType;
    /** (show number, show name) */
    private Pair<Boolean, Boolean> showStyleType;
    private final Map<String, Object> properties = new HashMap<>(4);

    public DimMemberNode(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public void setShowStyleType(Pair<Boolean, Boolean> showStyleType) {
        this.showStyleType = showStyleType;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone: nodes with the same id but different names or numbers are
        // equal, and so are two nodes with a null id.
        return this == o || o instanceof DimMemberNode && Objects.equals(id, ((DimMemberNode) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
