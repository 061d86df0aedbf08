package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * One cell of a sheet: its value, its formula and the objects the program keeps on it, among
 * them the dimension members that locate a data cell in the cube.
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The user-object key of the members locating the cell. */
    public static final String KEY_MEMBER = "member";
    /** The user-object key of the id the sheet gave the cell. */
    public static final String KEY_CELL_ID = "cid";
    /** The user-object key of the cell's lock flag. */
    public static final String KEY_LOCKED = "locked";

    private int row;
    private int col;
    private Object value;
    private String formula;
    private boolean mdDataDomain;
    private boolean changeVal;
    private Map<String, Object> userObject;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /** Moves the cell (when rows or columns are inserted before it). */
    public void moveTo(int row, int col) {
        // Moving does not mark the cell changed.
        this.row = row;
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Sets the value; a value that differs from the one held marks the cell changed (numbers by
     * value, and null and zero both count as empty, so putting zero into an empty cell is no
     * change).
     */
    public void setValue(Object value) {
        // Only ever sets the flag. A later return to the original value does not clear it; only
        // setChangeVal(false) does.
        if (!sameValue(this.value, value)) {
            this.changeVal = true;
        }
        this.value = value;
    }

    private static boolean sameValue(Object a, Object b) {
        // Numbers compare by decimal text, so 1, 1L and 1.0 are equal, and 0, 0.0, -0.0 and null
        // all count as empty. A Double NaN or Infinity makes new BigDecimal throw
        // NumberFormatException.
        boolean emptyA = a == null || (a instanceof Number && new java.math.BigDecimal(a.toString()).signum() == 0);
        boolean emptyB = b == null || (b instanceof Number && new java.math.BigDecimal(b.toString()).signum() == 0);
        if (emptyA || emptyB) {
            // Empty and non-empty values always differ. For example, null to 5 is a change, and 0
            // to null is not.
            return emptyA && emptyB;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
        }
        // Non-numbers compare by equals. The text "0" is not empty, and 5 versus "5" is a change.
        return a.equals(b);
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        // A blank formula counts as none.
        return formula != null && !formula.trim().isEmpty();
    }

    /** Whether the cell lies in a multidimensional data area (its value is a cube cell). */
    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    /** Whether the value was changed by a calculation since the sheet was loaded. */
    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public boolean isLock() {
        // Only Boolean.TRUE locks. A text "true" under the key does not.
        return Boolean.TRUE.equals(getUserObject(KEY_LOCKED));
    }

    public void setLock(boolean lock) {
        setUserObject(KEY_LOCKED, lock);
    }

    public Map<String, Object> getUserObject() {
        // The map is created lazily here. The single-key getters and remove never create it.
        if (userObject == null) {
            userObject = new LinkedHashMap<>(4);
        }
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject == null ? null : userObject.get(key);
    }

    /** The object kept under key, or the default when there is none. */
    public Object getUserObject(String key, Object defaultValue) {
        Object v = getUserObject(key);
        // A key stored with a null value also yields the default.
        return v == null ? defaultValue : v;
    }

    public void setUserObject(String key, Object value) {
        getUserObject().put(key, value);
    }

    public Object removeUserObject(String key) {
        return userObject == null ? null : userObject.remove(key);
    }

    /** The members locating the cell; null when it carries none. */
    @SuppressWarnings("unchecked")
    public List<IDimMember> getMemberFromUserObject() {
        // A value under "member" that is not a List throws ClassCastException here. The elements
        // are checked only when used.
        return (List<IDimMember>) getUserObject(KEY_MEMBER);
    }

    /** The members locating the cell; empty when it carries none. */
    public List<IDimMember> getMemberUserObject() {
        List<IDimMember> members = getMemberFromUserObject();
        // Returns the stored list itself, so changing it changes the cell. The empty list returned
        // otherwise cannot be modified.
        return members == null ? java.util.Collections.emptyList() : members;
    }

    /** The id the sheet gave the cell (user object "cid"); -1 when it has none. */
    public Integer getCellId() {
        Object id = getUserObject(KEY_CELL_ID);
        // Any Number is accepted and truncated by intValue. A value of another type throws
        // ClassCastException.
        return id == null ? -1 : ((Number) id).intValue();
    }

    /** Dimension number to member number of the members locating the cell; empty when none. */
    public Map<String, String> getMemberFromUserObjectDimNumbers() {
        Map<String, String> map = new LinkedHashMap<>(8);
        List<IDimMember> members = getMemberFromUserObject();
        if (members != null) {
            for (IDimMember m : members) {
                // A later member of the same dimension overwrites an earlier one, and the map
                // keeps the order of first appearance.
                map.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
        return map;
    }

    /** The dimension of the index-th member locating the cell. */
    public IDimension getDimension(int index) {
        // Throws NullPointerException when the cell carries no members, and
        // IndexOutOfBoundsException when index is out of range.
        return getMemberFromUserObject().get(index).getDimension();
    }

    @Override
    public String toString() {
        return "Cell[" + row + "," + col + "]=" + value + (hasFormula() ? " " + formula : "");
    }
}
