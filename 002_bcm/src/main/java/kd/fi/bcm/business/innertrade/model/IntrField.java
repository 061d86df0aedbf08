/*
 * Describes one configurable field of an inner-trade record. It holds the field's id, the
 * dimension, metric or account-set item it refers to, its number, name and order, the source field
 * it is bound to, its data and enumeration types, its conversion rule and formula, its display
 * type, and the read-only, join-key, required and unique flags. Four constructors fill different
 * subsets of these and leave the rest null or false, and setters can change any value afterwards.
 * Two static factories build the fixed seller and buyer fields, each with all four flags true, and
 * getCommonField returns both together.
 */
package kd.fi.bcm.business.innertrade.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.enums.MetricDatatypeEnum;

/**
 * 自定义字段配置实体
 *
 */
public class IntrField implements Serializable {
    private static final long serialVersionUID = 2634726246786307550L;
    /**
     * 实体表entryentityP自身id
     */
    private Long id;
    /**
     * 扩展维度ID/扩展属性ID/账套属性ID
     */
    private Long extFieldRefId;
    /**
     * 字段类型：dim成员数据，metric度量数据，acctext账套字段
     */
    private String extFieldRefType;
    /**
     * 字段号
     */
    private String number;
    /**
     * 字段名称
     */
    private String name;
    /**
     * 字段顺序
     */
    private Integer seq;
    /**
     * 连接字段，绑定源系统对应字段
     */
    private String boundField;
    /**
     * 字段数据类型
     */
    private String dataType;
    /**
     * 枚举值列表
     */
    private List<Object> eunmList;

    /**
     * 枚举数据类型
     */
    private String eunmDataType;

    /**
     * 唯一值
     */
    private boolean isUnique;
    /**
     * 转化规则
     */
    private String converType;
    /**
     * 规则-表达式
     */
    private String formula;

    /**
     * 规则运算顺序
     */
    private Integer formulaSeq;
    /**
     * 字段显示类型
     */
    private String showType;
    /**
     * 是否只读
     */
    private boolean isReadOnly = false;
    /**
     * 是否为关联字段
     */
    private boolean isJoinKey = false;
    /**
     * 是否为必录字段
     */
    private boolean isRequired = Boolean.FALSE;

    /**
     * Minimal form that sets the id, reference id and type, number, name and seq. dataType,
     * boundField, the enumeration values, converType, showType, formula and formulaSeq stay null,
     * and all four flags stay false.
     */
    public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, Integer seq) {
        this.id = id;
        this.extFieldRefId = extFieldRefId;
        this.extFieldRefType = extFieldRefType;
        this.number = number;
        this.name = name;
        this.seq = seq;
    }

    /**
     * Same as the six-argument form with dataType added; seq is the last argument in both forms.
     */
    public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, String dataType, Integer seq) {
        this.id = id;
        this.extFieldRefId = extFieldRefId;
        this.extFieldRefType = extFieldRefType;
        this.number = number;
        this.name = name;
        this.dataType = dataType;
        this.seq = seq;
    }

    /**
     * The only constructor that sets eunmList and eunmDataType. It leaves extFieldRefId and seq
     * null, and extFieldRefType comes after name here instead of after the id as in the other
     * constructors.
     */
    public IntrField(Long id, String number, String name, String extFieldRefType, String boundField, String dataType, List<Object> eunmList, String eunmDataType, String converType, String showType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.extFieldRefType = extFieldRefType;
        this.boundField = boundField;
        this.dataType = dataType;
        this.eunmList = eunmList;
        this.eunmDataType = eunmDataType;
        this.converType = converType;
        this.showType = showType;
    }

    /**
     * The four booleans are positional in the order isReadOnly, isJoinKey, isRequired, isUnique,
     * so swapping two of them still compiles but changes the field. This form does not set seq,
     * the enumeration values, formula or formulaSeq.
     */
    public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, String boundField,
                     String dataType, boolean isReadOnly, boolean isJoinKey,boolean isRequired, boolean isUnique, String converType, String showType) {
        this.id = id;
        this.extFieldRefId = extFieldRefId;
        this.extFieldRefType = extFieldRefType;
        this.number = number;
        this.name = name;
        this.boundField = boundField;
        this.dataType = dataType;
        this.isReadOnly = isReadOnly;
        this.isJoinKey = isJoinKey;
        this.isRequired=isRequired;
        this.isUnique = isUnique;
        this.converType = converType;
        this.showType = showType;
    }

    /**
     * Each call builds a new two-element list holding fresh objects, seller first and buyer
     * second, so changing the list or its fields does not affect later calls.
     */
    public static List<IntrField> getCommonField() {
        return Lists.newArrayList(IntrField.getSellField(), IntrField.getBuyField());
    }

    /**
     * Seller field of type dim, bound to the source field entity, with text data type, NUM
     * conversion and display type F7. Its four true flags make it read-only, a join key, required
     * and unique, and its name is loaded through ResManager under the key IntrField_01.
     */
    public static IntrField getSellField() {
        IntrField sellField = new IntrField(IntrConstant.SELL_FIELD_ID, IntrConstant.SELL_FIELD_REF_ID, "dim", IntrConstant.FIELD_ORG_NUMBER,
                ResManager.loadKDString("销售方", "IntrField_01", "fi-bcm-business", new Object[0]), "entity", MetricDatatypeEnum.TEXT.index,
                true, /*不管单据字段还是明细字段都是只读*/
                true, /*不管单据字段还是明细字段都是关联字段*/
                true,/*都是必录字段*/
                true, ExtRateTypeEnum.NUM.index, "F7");
        return sellField;
    }

    /**
     * Built the same way as the seller field. It differs only in the id, reference id and number
     * constants, the name key IntrField_02 and the bound field internalcompany.
     */
    public static IntrField getBuyField() {
        IntrField buyField = new IntrField(IntrConstant.BUY_FIELD_ID, IntrConstant.BUY_FIELD_REF_ID, "dim", IntrConstant.FIELD_IC_NUMBER,
                ResManager.loadKDString("采购方", "IntrField_02", "fi-bcm-business", new Object[0]), "internalcompany", MetricDatatypeEnum.TEXT.index,
                true, /*不管单据字段还是明细字段都是只读*/true,/*不管单据字段还是明细字段都是关联字段*/
                true,/*都是必录字段*/
                true, ExtRateTypeEnum.NUM.index, "F7");
        return buyField;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExtFieldRefId() {
        return extFieldRefId;
    }

    public void setExtFieldRefId(Long extFieldRefId) {
        this.extFieldRefId = extFieldRefId;
    }

    public String getExtFieldRefType() {
        return extFieldRefType;
    }

    public void setExtFieldRefType(String extFieldRefType) {
        this.extFieldRefType = extFieldRefType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getConverType() {
        return converType;
    }

    public void setConverType(String converType) {
        this.converType = converType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBoundField() {
        return boundField;
    }

    public void setBoundField(String boundField) {
        this.boundField = boundField;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setEunmList(List<Object> eunmList) {
        this.eunmList = eunmList;
    }

    /**
     * Returns the stored list reference, which is null unless it was set by the enumeration
     * constructor or by setEunmList.
     */
    public List<Object> getEunmList() {
        return eunmList;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * formula and formulaSeq are filled only through their setters, since no constructor takes
     * them.
     */
    public Integer getFormulaSeq() {
        return formulaSeq;
    }

    public void setFormulaSeq(Integer formulaSeq) {
        this.formulaSeq = formulaSeq;
    }

    public boolean isJoinKey() {
        return isJoinKey;
    }

    public void setJoinKey(boolean joinKey) {
        isJoinKey = joinKey;
    }

    /**
     * isRequired is initialised from Boolean.FALSE, which unboxes to false, the same default the
     * other flags have.
     */
    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean unique) {
        isUnique = unique;
    }

    /**
     * seq is an Integer and is null for objects built by the two constructors that don't take it,
     * so any sort by seq must handle null.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getEunmDataType() {
        return eunmDataType;
    }

    public void setEunmDataType(String eunmDataType) {
        this.eunmDataType = eunmDataType;
    }

    @Override
    public String toString() {
        // Joins number, name and boundField with underscores, and a null part prints as the text
        // null. For example, number A01, name X and boundField null give A01_X_null.
        return String.format("%s_%s_%s", getNumber(), getName(), getBoundField());
    }

}
