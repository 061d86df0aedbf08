package kd.fi.bcm.spread.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A dimension placed on a sheet with the members chosen for it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public interface IDimension {

    String getName();

    /**
     * DimMember equality, hash and toString use this number.
     */
    String getNumber();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);

    void clearAll();

    String getUqCode();

    IDimension copy();
}
