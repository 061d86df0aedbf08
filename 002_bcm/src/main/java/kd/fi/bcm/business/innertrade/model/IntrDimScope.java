/*
 * Describes how one extension field maps into integration: which dimension, member and member
 * property it points to, the integration scope, and whether a fixed value is used instead. It is a
 * serializable holder with only the implicit no-argument constructor, so every field is null until
 * its setter runs.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

public class IntrDimScope implements Serializable {
    private static final long serialVersionUID = -2559581151742299228L;

    /**
     * 扩展字段Number
     **/
    private String extFieldNum;

    /**
     * 集成维度Number
     **/
    private String dimNum;

    /**
     * 集成成员Number
     **/
    private String memberNum;

    /**
     * 成员属性
     **/
    private String propertyNum;

    /**
     * 集成范围
     **/
    private String scope;

    /**
     * 是否固定值
     **/
    private Boolean isfix;

    /**
     * 固定值
     **/
    private String fixvalueNum;

    /**
     * displaymode is a free string with no default and no check here.
     */
    private String displaymode;

    public String getExtFieldNum() {
        return extFieldNum;
    }

    public void setExtFieldNum(String extFieldNum) {
        this.extFieldNum = extFieldNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getPropertyNum() {
        return propertyNum;
    }

    public void setPropertyNum(String propertyNum) {
        this.propertyNum = propertyNum;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * isfix is a Boolean wrapper, so it has three states: true, false, or null when it was never
     * set. Unboxing a null result into a boolean throws NullPointerException.
     */
    public Boolean getIsfix() {
        return isfix;
    }

    public void setIsfix(Boolean isfix) {
        this.isfix = isfix;
    }

    public String getFixvalueNum() {
        return fixvalueNum;
    }

    /**
     * fixvalueNum is stored independently of isfix, so setting one does not change the other.
     */
    public void setFixvalueNum(String fixvalueNum) {
        this.fixvalueNum = fixvalueNum;
    }

    public String getDisplaymode() {
        return displaymode;
    }

    public void setDisplaymode(String displaymode) {
        this.displaymode = displaymode;
    }
}
