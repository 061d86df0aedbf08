/*
 * Serializable query parameters for looking up dimension members. It carries model, dimension and
 * scheme codes, a member permission type, and the id of the user whose permissions apply. Every
 * field starts null and is only read and written through getters and setters.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;

public class QueryMemberDTO implements Serializable {
    private static final long serialVersionUID = -6793487294981775093L;

    /**
     * 模型编码
     */
    private String modelNum;

    /**
     * 维度编码
     */
    private String dimNum;

    /**
     * 方案编码
     */
    private String schemeNum;

    /**
     * 成员权限类型
     */
    private String permType;

    /**
     * 当前用户id
     */
    private Long userId;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
    }

    public String getPermType() {
        return permType;
    }

    public void setPermType(String permType) {
        this.permType = permType;
    }

    /**
     * Boxed Long, so an unset user id reads as null rather than 0.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
