/*
 * Serializable settings bean for an extended data model: group type and number, a part-merge flag,
 * the data table entity, field collections and several field mappings. The collection and map
 * getters never return null. When a field is unset they return an empty value that is not the
 * stored field, so changes made to it are lost unless passed back through the setter.
 */
package kd.fi.bcm.business.convert.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ExtendDataModelInfo implements Serializable {

    private static final long serialVersionUID = -1L;

    private String groupType;
    /**
     * 目标币种
     */
    private String groupNumber;

    /**
     * Read and written through isPartMerge and setPartMerge, following the bean convention for
     * boolean properties.
     */
    private boolean isPartMerge;
    private String dataTableEntity;
    private Collection<String> extendField;
    private Collection<String> olapDimField;
    private Map<String, String> fieldMap;
    private Map<String, String> fieldDimMap;
    private Map<String, String> cvtFieldToRateTypeMap;

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public boolean isPartMerge() {
        return isPartMerge;
    }

    public void setPartMerge(boolean partMerge) {
        isPartMerge = partMerge;
    }

    public String getDataTableEntity() {
        return dataTableEntity;
    }

    public void setDataTableEntity(String dataTableEntity) {
        this.dataTableEntity = dataTableEntity;
    }

    public Collection<String> getExtendField() {
        // When the field is unset, this returns the shared unmodifiable empty collection from
        // Commons Collections, so adding to the result throws UnsupportedOperationException.
        return extendField == null? CollectionUtils.EMPTY_COLLECTION:extendField;
    }

    public void setExtendField(Collection<String> extendField) {
        this.extendField = extendField;
    }

    public Collection<String> getOlapDimField() {
        // Unlike getExtendField, an unset field yields a new mutable ArrayList on each call.
        return olapDimField == null? new ArrayList<>():olapDimField;
    }

    public void setOlapDimField(Collection<String> olapDimField) {
        this.olapDimField = olapDimField;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap == null? new HashMap<>():fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public Map<String, String> getFieldDimMap() {
        return fieldDimMap == null? new HashMap<>():fieldDimMap;
    }

    public void setFieldDimMap(Map<String, String> fieldDimMap) {
        this.fieldDimMap = fieldDimMap;
    }

    public Map<String, String> getCvtFieldToRateTypeMap() {
        return cvtFieldToRateTypeMap == null? new HashMap<>():cvtFieldToRateTypeMap;
    }

    public void setCvtFieldToRateTypeMap(Map<String, String> cvtFieldToRateTypeMap) {
        this.cvtFieldToRateTypeMap = cvtFieldToRateTypeMap;
    }
}
