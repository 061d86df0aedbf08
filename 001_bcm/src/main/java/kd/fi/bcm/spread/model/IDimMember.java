package kd.fi.bcm.spread.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A member of a dimension placed on a sheet (a header, a page or a floating area).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public interface IDimMember {

    Long getId();

    void setId(Long id);

    String getName();

    String getNumber();

    /**
     * DimMember equality and hash follow the number, so changing it changes both.
     */
    void setNumber(String number);

    IDimension getDimension();

    /** The number with the parent's in front ("Parent_Child") for an org under a merge node; else the number. */
    String getPar_SonNum();
}
