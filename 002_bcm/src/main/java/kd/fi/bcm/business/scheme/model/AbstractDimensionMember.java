/*
 * Holds one scheme member of a dimension: its dimension, number, id, scope and apply type. These
 * come either from a scheme entry row or from explicit values. Subclasses decide how the member is
 * shown and how it resolves into real member numbers or ids for a model. toDy writes the state
 * back as a new entry row, and getDimMember exposes it as a string map.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.scheme.Dimension;

/**
 * 维度成员抽象类
 */
public abstract class AbstractDimensionMember implements Serializable {
    protected Dimension dimension;
    protected String number;
    protected Long id;
    protected int scope; //用于方案成员是支持后代，还是单成员
    /**
     * Set only by the five-argument constructor; the row-based and four-argument constructors
     * leave it 0, and toDy then writes that 0.
     */
    protected int applyType;

    public AbstractDimensionMember(Dimension dimension, DynamicObject dy) {
        this.dimension = dimension;
        this.number = dy.getString("dimmembernum");
        this.id = dy.getLong("dimensionmember");
        this.scope = dy.getInt("scope");
    }

    public AbstractDimensionMember(Dimension dimension, String number, Long id, int scope) {
        this.dimension = dimension;
        this.number = number;
        this.id = id;
        this.scope = scope;
    }

    public AbstractDimensionMember(Dimension dimension, String number, Long id, int scope, int applyType) {
        this.dimension = dimension;
        this.number = number;
        this.id = id;
        this.scope = scope;
        this.applyType = applyType;
    }

    /**
     * Appends a new row to dys instead of updating an existing one, so calling it twice yields two
     * rows. applytype is written only when the row type declares that property, which lets one
     * method serve entry types with or without that column.
     */
    public void toDy(DynamicObjectCollection dys) {
        DynamicObject dy = dys.addNew();
        dy.set("dimension", this.dimension.getId());
        dy.set("dimmembernum", this.number);
        dy.set("dimensionmember", this.id);
        dy.set("scope", this.scope);
        if (dy.getDynamicObjectType().getProperties().containsKey("applytype")) {
            dy.set("applytype", this.applyType);
        }
    }

    /**
     * 定义获取方案成员在界面上显示的方法
     *
     * @param dimensionMemberMap
     * @return 界面上显示的文本
     */
    public abstract String toString(Map<String, String> dimensionMemberMap);

    /**
     * 解析方案成员此方法用来解析出真正的成员，例如：解析出根据方案成员类型的成员、在方案的明细行定义的成员
     *
     * @param modelId 模型ID
     * @return 根据方案成员的一定规则来获取到的真正的成员ID(number)
     */
    public abstract Set<String> resolveItems(String modelId);

    /**
     * 解析方案成员此方法用来解析出真正的成员，例如：解析出根据方案成员类型的成员、在方案的明细行定义的成员
     *
     * @param modelId 模型ID
     * @return 根据方案成员的一定规则来获取到的真正的成员ID(number)
     */
    public abstract Set<Long> resolveItemIds(String modelId);

    public Dimension getDimension() {
        return this.dimension;
    }

    public String getNumber() {
        return this.number;
    }

    public Long getId() {
        return this.id;
    }

    public int getScope() {
        return this.scope;
    }

    public int getApplyType() {
        return this.applyType;
    }

    /**
     * Gives id, number and scope as strings, e.g. id 100, number A01 and scope 10 give {id=100,
     * number=A01, scope=10}. The id must be non-null because toString is called on it. The number
     * comes from getNumber, so a subclass that overrides getNumber also changes this map.
     */
    public Map<String, String> getDimMember() {
        Map<String, String> map = new HashMap();
        map.put("id", this.getId().toString());
        map.put("number", this.getNumber());
        map.put("scope", this.getScope()+"");
        return map;
    }
}
