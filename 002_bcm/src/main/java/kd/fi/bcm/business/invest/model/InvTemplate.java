/*
 * Serializable bean describing an investment template: identity (number, name, type, sequence),
 * version number and description, the spreadsheet JSON and data strings, field layout pairs, sheet
 * entries and related type and process numbers. Every field is a plain property with a getter and
 * setter. The only computed member is getLocalName, which turns the name into display text.
 * Collections are stored by reference, never copied.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.common.Pair;

//投资模板对象
public class InvTemplate implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized templates readable by builds whose field changes
     * stay serialization-compatible.
     */
    private static final long serialVersionUID = 6905747325506911822L;

    private String number;//模版number
    /**
     * Typed as Object because it can hold either an OrmLocaleValue or another value, such as a
     * plain String. For text, read it through getLocalName rather than getName.
     */
    private Object name;//模版名称


    private String templatetype;//模板类型

    private Integer sequence;//序号

    /**版本相关**/
    private String versionNumber;//模板单据版本号
    private String versiondescriction;


    private String spreadJson; //模版json
    private String data;//模版数据

    private String description;

    private String extmodelNumber;

    private String spreadType;



    private String showType;

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * A null count stays null; the getter does not default it to 0.
     */
    private Integer count;


    public String getExtmodelNumber() {
        return extmodelNumber;
    }

    public void setExtmodelNumber(String extmodelNumber) {
        this.extmodelNumber = extmodelNumber;
    }

    public String getSpreadType() {
        return spreadType;
    }

    public void setSpreadType(String spreadType) {
        this.spreadType = spreadType;
    }

    public Set<String> getInvrelationTypeNumbers() {
        return invrelationTypeNumbers;
    }

    public void setInvrelationTypeNumbers(Set<String> invrelationTypeNumbers) {
        this.invrelationTypeNumbers = invrelationTypeNumbers;
    }

    /**
     * Holds related type numbers as a Set, so a number added twice is kept once.
     */
    private Set<String> invrelationTypeNumbers;

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    private String processNumber;

    public List<InvSheetEntry> getInvSheetEntryList() {
        return invSheetEntryList;
    }

    public void setInvSheetEntryList(List<InvSheetEntry> invSheetEntryList) {
        this.invSheetEntryList = invSheetEntryList;
    }

    /**
     * The setter keeps the caller's list instance, and getInvSheetEntryList returns that same
     * instance.
     */
    private List<InvSheetEntry> invSheetEntryList;
    /**
     * Each entry is a two-string Pair set by callers; nothing here builds or checks the pairs.
     */
    private List<Pair<String, String>> fieldLayout;

    public List<Pair<String, String>> getFieldLayout() {
        return fieldLayout;
    }

    public void setFieldLayout(List<Pair<String, String>> fieldLayout) {
        this.fieldLayout = fieldLayout;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    /**
     * An OrmLocaleValue resolves to its getLocaleValue() result. Any other non-null value falls
     * back to toString, so a plain String "Equity" comes back unchanged, and a null name returns
     * null.
     */
    public String getLocalName() {
        Object value = this.getName();
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue localValue = (OrmLocaleValue) value;
            return localValue.getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }


    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersiondescriction() {
        return versiondescriction;
    }

    public void setVersiondescriction(String versiondescriction) {
        this.versiondescriction = versiondescriction;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
