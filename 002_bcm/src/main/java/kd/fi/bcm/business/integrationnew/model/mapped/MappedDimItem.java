package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.Objects;

/**
 * A dimension on one side of a mapping of an integration scheme: a source item of the scheme
 * (bcm_isbaseentlist: account, book type, change type, an assist item...) or a target dimension of
 * the model. The mapped key is the name the source data carries the dimension under.
 */
public class MappedDimItem {

    private final long id;
    private final String number;
    private final String mappedKey;

    public MappedDimItem(long id, String number, String mappedKey) {
        this.id = id;
        this.number = number;
        // A null mapped key falls back to the number, so data carrying the dimension under its
        // number needs no key.
        this.mappedKey = mappedKey == null ? number : mappedKey;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getMappedKey() {
        return mappedKey;
    }

    @Override
    public boolean equals(Object o) {
        // Only id and number count: two items that differ just in mapped key are equal.
        return o instanceof MappedDimItem && ((MappedDimItem) o).id == id && Objects.equals(((MappedDimItem) o).number, number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number;
    }
}
