package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * An ordered set of dimensions of one part of a view (rows, columns, page, view point, filter);
 * dimensions are told apart by number.
 */
public abstract class AbstractDimDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IDimension> dimensions = new ArrayList<>(4);

    /**
     * Returns the live list, so changes made through it change this domain.
     */
    public List<IDimension> getDimensions() {
        return dimensions;
    }

    /** The dimension of this domain equal to (same number as) the given one; null if none. */
    public IDimension getDimension(IDimension dim) {
        if (dim == null) {
            return null;
        }
        for (IDimension d : dimensions) {
            // Matched by number, not identity. When two dimensions share a number, the first one
            // wins.
            if (d.getNumber().equals(dim.getNumber())) {
                return d;
            }
        }
        return null;
    }

    public void addDimension(IDimension dim) {
        dimensions.add(dim);
    }

    public void removeDimension(IDimension dim) {
        if (dim != null) {
            // List.remove matches by the dimension object's equals, not by number as getDimension
            // does. Only the first occurrence is removed.
            dimensions.remove(dim);
        }
    }

    /** Puts the new dimension in the old one's place, or at the end when there is no old one. */
    public void replaceDimension(IDimension oldDim, IDimension newDim) {
        // An old dimension that is not in the list does not fail. The new one is appended instead.
        int index = oldDim == null ? -1 : dimensions.indexOf(oldDim);
        if (index < 0) {
            dimensions.add(newDim);
        } else {
            dimensions.set(index, newDim);
        }
    }

    /** The members of all dimensions, dimension by dimension. */
    public List<IDimMember> getAllMembers() {
        List<IDimMember> members = new ArrayList<>();
        for (IDimension d : dimensions) {
            // Members are not merged, so duplicates across dimensions are kept.
            members.addAll(d.getMembers());
        }
        return members;
    }
}
