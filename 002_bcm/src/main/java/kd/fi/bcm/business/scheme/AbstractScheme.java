/*
 * Holds the state shared by every scheme: model id, number, name, execution order, system-preset
 * flag, scheme type, remark and a scope map keyed by dimension number. Subclasses build the scope
 * map from detail rows in initSchemeDetails and turn themselves into a document entity through
 * toDy(SchemeContext). The no-argument toDy passes a null context to that method.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

/**
 * 方案抽象顶层
 * 方案公共属性有：方案序号、方案类型、方案号、方案名、方案创建模型
 */
public abstract class AbstractScheme implements Serializable{

    private Long model; //模型
    private String number; //方案号
    private String name; //方案名
    protected int seq; //执行顺序
    private Boolean issys; //是否系统预置
    private String schemeType;//方案类型
    private String remark;
	
	protected Map schemeDetails; //key:维度编码，value:方案作用域信息

    /**
     * seq starts at 0 and remark at null until their setters are called.
     */
    public AbstractScheme(Long model, String number, String name, Boolean issys,String schemeType) {
        this.model = model;
        this.number = number;
        this.name = name;
        this.schemeType = schemeType;
        this.issys = issys;
    }

    /**
     * 从方案明细中初始化出作用域Map
     */
    protected abstract void initSchemeDetails(DynamicObjectCollection schemedetailDys);

    /**
     * 方案转单据实体
     */
    public abstract DynamicObject toDy(SchemeContext schemeContext);

    /**
     * 方案转单据实体
     */
    public DynamicObject toDy() {
        return toDy(null);
    }

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setSchemeType(String schemeType) {
		this.schemeType = schemeType;
	}

	/**
	 * 获取执行顺序
	 */
	public int getSeq() {
		return seq;
	}
	
	/**
	 * 方案号
	 */
	public String getNumber() {
		return number;
	}
	
	/**
	 * 方案名
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 方案类型
	 */
	public String getSchemeType(){
		return schemeType;
	}

	/**
	 * 模型Id
	 */
	public long getModel(){
		// The Long model id is unboxed here, so it must have been set to a non-null value before
		// this call.
		return model;
	}

	/**
	 * 是否系统预制数据
	 */
	public boolean isIssys(){
		// issys is unboxed as well, so a scheme created with a null flag throws a
		// NullPointerException here.
		return issys;
	}
	
	/**
	 * 获取方案作用域 dimension number为key
	 */
	public Map getSchemeDetails() {
		// Created on first access so callers never get null, even after setSchemeDetails(null).
		if (schemeDetails == null) {
			schemeDetails = new HashMap<>();
		}
		return schemeDetails;
	}
	
	public void appendSchemeDetail(String key, Object node) {
	}
	
	public void setRemark(String remark){
		this.remark = remark;
	}
	
	public String getRemark(){
		return remark;
	}
	
	public void setSchemeDetails(Map schemeDetails) {
		this.schemeDetails = schemeDetails;
	}

	/**
	 * 转换单据实体中维度字段的id
	 */
	protected Long transformDimid(DynamicObject dim, String key){
		// Delegates to the adjustment service helper to read the dimension id stored under the
		// given key.
		return AdjustmentServiceHelper.transformDimid(dim, key);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setModel(long model) {
		this.model = model;
	}

	public void setIssys(boolean issys) {
		this.issys = issys;
	}
}
