package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member on a sheet. The temp id and number keep the system variable (such as the current
 * member) a floating scope was built from after its member has been replaced by a real one.
 */
public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private String simpleName;
    private IDimension dimension;
    private String par_SonNum;
    private Long temp_id;
    private String temp_number;
    private String oriNumber;

    public DimMember() {
    }

    public DimMember(Long id, String name, String number, IDimension dimension) {
        this.id = id;
        this.name = name;
        this.number = number;
        // oriNumber starts equal to number. setNumber changes only number, so getOriNumber keeps
        // the first one.
        this.oriNumber = number;
        this.dimension = dimension;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    /** The short name shown in a header; the name when none was set. */
    public String getSimpleName() {
        // An empty short name also falls back to the name.
        return simpleName == null || simpleName.isEmpty() ? name : simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public String getPar_SonNum() {
        // A null or empty value falls back to the plain number.
        return par_SonNum == null || par_SonNum.isEmpty() ? number : par_SonNum;
    }

    public void setPar_SonNum(String par_SonNum) {
        this.par_SonNum = par_SonNum;
    }

    public Long getTemp_id() {
        return temp_id;
    }

    public void setTemp_id(Long temp_id) {
        this.temp_id = temp_id;
    }

    public String getTemp_number() {
        return temp_number;
    }

    public void setTemp_number(String temp_number) {
        this.temp_number = temp_number;
    }

    /** The number the member was placed with, before any replacement. */
    public String getOriNumber() {
        // Null for members built with the no-argument constructor; then the current number is
        // used.
        return oriNumber == null ? number : oriNumber;
    }

    /** Same dimension and number. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IDimMember)) {
            return false;
        }
        IDimMember other = (IDimMember) obj;
        // Matches any IDimMember by number and dimension number; id, name and temp fields are
        // ignored. Two members with one number in one dimension are equal.
        return Objects.equals(number, other.getNumber()) && Objects.equals(dimNumber(dimension), dimNumber(other.getDimension()));
    }

    private static String dimNumber(IDimension dim) {
        return dim == null ? null : dim.getNumber();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Changing the number of a member held in a HashSet or as
        // a map key loses it.
        return Objects.hash(number, dimNumber(dimension));
    }

    @Override
    public String toString() {
        // Without a dimension, only the number is written: Entity.E1 or E1.
        return (dimension == null ? "" : dimension.getNumber() + ".") + number;
    }
}
