/*
 * Serializable value holder for one template field's settings: an extended-field code, a
 * dimension-field code, a formula with its name and description, an execution sequence, and three
 * flags for summarising, uniqueness and being required. There is no logic, only plain accessors.
 * Every field is a reference type, so any value that is never set reads back as null rather than
 * false or zero.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

public class IntrTmplFiled implements Serializable {
    /**
     * Declared explicitly so that deserialization compares this fixed value rather than one
     * computed from the class, and editing the fields does not change it.
     */
    private static final long serialVersionUID = -5048081199869166180L;
    /**
     * 扩展字段编码
     */
    private String extFieldNum;
    /**
     * 维度字段编码
     */
    private String dimFieldNum;

    /**
     * 公式内容
     */
    private String formula;

    /**
     * 公式名称
     */
    private String formulaname;

    /**
     * 序号--同样序号内的字段__互不依赖__
     */
    private Integer executeseq;

    /**
     * 公式描述
     */
    private String formulades;

    /**
     * 是否进行数据汇总
     */
    private Boolean ismerge;

    /**
     * 是否唯一
     */
    private Boolean isUnique;

    /**
     * 是否必填
     */
    private Boolean isRequest;

    public String getExtFieldNum() {
        return extFieldNum;
    }

    public void setExtFieldNum(String extFieldNum) {
        this.extFieldNum = extFieldNum;
    }

    public String getDimFieldNum() {
        return dimFieldNum;
    }

    public void setDimFieldNum(String dimFieldNum) {
        this.dimFieldNum = dimFieldNum;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaname() {
        return formulaname;
    }

    public void setFormulaname(String formulaname) {
        this.formulaname = formulaname;
    }

    /**
     * Comes back null when unset, so a caller that unboxes it to an int must check for null first.
     */
    public Integer getExecuteseq() {
        return executeseq;
    }

    public void setExecuteseq(Integer executeseq) {
        this.executeseq = executeseq;
    }

    public String getFormulades() {
        return formulades;
    }

    public void setFormulades(String formulades) {
        this.formulades = formulades;
    }

    public Boolean getIsmerge() {
        return ismerge;
    }

    public void setIsmerge(Boolean ismerge) {
        this.ismerge = ismerge;
    }

    /**
     * The accessor pair drops the "is" prefix, so bean introspection sees a property named
     * "unique" backed by isUnique. The value may be null, which is neither true nor false.
     */
    public Boolean getUnique() {
        return isUnique;
    }

    public void setUnique(Boolean unique) {
        isUnique = unique;
    }

    /**
     * Same naming as the unique flag: the property is exposed as "request" and backed by
     * isRequest, and it may be null.
     */
    public Boolean getRequest() {
        return isRequest;
    }

    public void setRequest(Boolean request) {
        isRequest = request;
    }
}
