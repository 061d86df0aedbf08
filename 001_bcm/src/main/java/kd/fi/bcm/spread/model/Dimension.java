/*
 * Models a dimension by name, number and uqCode, with a mutable list of members. Identity depends
 * only on number: equals accepts any IDimension with the same number, and hashCode hashes number
 * alone. copy keeps name, number and uqCode but starts with an empty member list.
 */
package kd.fi.bcm.spread.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String number;
    /**
     * Members are not a creator property, so Jackson construction sets only name, number and
     * uqCode, and the member list starts empty.
     */
    private List<IDimMember> members = new ArrayList(0);
    private String uqCode;

    @JsonCreator
    public Dimension(@JsonProperty("name") String name, @JsonProperty("number") String number, @JsonProperty("uqCode") String uqCode) {
        this.name = name;
        this.number = number;
        this.uqCode = uqCode;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public List<IDimMember> getMembers() {
        // Returns the live list, so additions made through it change this dimension.
        return this.members;
    }

    public void addMember(IDimMember member) {
        this.members.add(member);
    }

    public void clearAll() {
        this.members.clear();
    }

    public int hashCode() {
        return (new HashCodeBuilder()).append(this.number).toHashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IDimension)) {
            return false;
        } else {
            IDimension other = (IDimension)obj;
            return this.number.equals(other.getNumber());
        }
    }

    public String getUqCode() {
        return this.uqCode;
    }

    public IDimension copy() {
        return new Dimension(this.name, this.number, this.uqCode);
    }

    public String toString() {
        return "name:" + this.name + " number:" + this.number;
    }
}
