/*
 * Carries the settings for one conversion run over external data as a serializable bean that
 * Jackson can rebuild from JSON. The @JsonCreator constructor fixes the model, entity, year,
 * period, scene, external group and external model pair, and every other field is filled through
 * setters after construction. Only filter and dimFilter start as empty maps, so the remaining
 * collections and arrays stay null until set and readers must allow for that. getExtModelNumber
 * derives a value from the external model pair rather than returning a stored field.
 */
package kd.fi.bcm.business.extdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

public class ConvertExtParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each Pair couples a Long with a String; inside this class only the String half of the
     * external model pair is read, through getExtModelNumber.
     */
    private Pair<Long, String> model;
    private Pair<Long, String> entity;
    private Pair<Long, String> fy;
    private Pair<Long, String> period;
    private Pair<Long, String> scene;
    private String audittrail;

    private String targetCurrency;

    private String extGroup;

    private String extGroupType;

    /**
     * The JSON name extModelNumber differs from the field name, and the creator parameter uses the
     * same name, so JSON input reaches this field through the constructor.
     */
    @JsonProperty("extModelNumber")
    private Pair<Long, String> extModelIdNumber;

    private String[] extselects;

    private String[] dimselects;


    /**
     * Declared as HashMap rather than Map, so the setter accepts only HashMap instances.
     */
    private HashMap<String, String> orgCurrencyMap;

    /**
     * Package-private, like fieldMappedForDims and memberRateMap, so classes in this package can
     * read or replace it without going through the accessors.
     */
    Map<String, String> fieldMappedForCols;

    Map<String, String> fieldMappedForDims;

    /**
     * Only these seven values are bound at creation. Under Jackson's default settings, a property
     * missing from the JSON arrives as null, and every other field keeps its initial value until a
     * setter runs.
     */
    @JsonCreator
    public ConvertExtParam(@JsonProperty("extGroup") String extGroup,
                           @JsonProperty("extModelNumber") Pair<Long, String> extModelIdNumber,
                           @JsonProperty("model") Pair<Long, String> model,
                           @JsonProperty("entity") Pair<Long, String> entity,
                           @JsonProperty("fy") Pair<Long, String> fy,
                           @JsonProperty("period") Pair<Long, String> period,
                           @JsonProperty("scene") Pair<Long, String> scene
    ) {
        this.extGroup = extGroup;
        this.extModelIdNumber = extModelIdNumber;
        this.model = model;
        this.entity = entity;
        this.fy = fy;
        this.period = period;
        this.scene = scene;
    }

    /**
     * Unlike the other collections, this starts as an empty map, so getFilter and getDimFilter
     * return a usable map unless a setter stores null. The getters hand out the live map, so a
     * caller's changes alter this object.
     */
    private Map<String, Object[]> filter = new HashMap<>();
    private Map<String, String[]> dimFilter = new HashMap<>();
    private List<String> cols;

    private Map<String, String> numericcols;

    Map<String, Map<String, BigDecimal>> memberRateMap;

    /**
     * Defaults to true; only setBizGroupIfMerge(false) turns it off.
     */
    private boolean bizGroupIfMerge = true;

    public String getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(String extGroup) {
        this.extGroup = extGroup;
    }

    public Map<String, String> getNumericcols() {
        return numericcols;
    }

    public void setNumericcols(Map<String, String> numericcols) {
        this.numericcols = numericcols;
    }

    public String getExtGroupType() {
        return extGroupType;
    }

    public void setExtGroupType(String extGroupType) {
        this.extGroupType = extGroupType;
    }

    /**
     * Returns the String half of the external model pair. It throws NullPointerException when that
     * pair is null, for example when the JSON had no extModelNumber.
     */
    @JsonIgnore
    public String getExtModelNumber() {
        return extModelIdNumber.p2;
    }

    public List<String> getCols() {
        return cols;
    }

    public void setCols(List<String> cols) {
        this.cols = cols;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getFy() {
        return fy;
    }

    public void setFy(Pair<Long, String> fy) {
        this.fy = fy;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public Map<String, String> getFieldMappedForCols() {
        return fieldMappedForCols;
    }

    public void setFieldMappedForCols(Map<String, String> fieldMappedForCols) {
        this.fieldMappedForCols = fieldMappedForCols;
    }

    public Map<String, String> getFieldMappedForDims() {
        return fieldMappedForDims;
    }

    public void setFieldMappedForDims(Map<String, String> fieldMappedForDims) {
        this.fieldMappedForDims = fieldMappedForDims;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public Map<String, Object[]> getFilter() {
        return filter;
    }

    public void setFilter(Map<String, Object[]> filter) {
        this.filter = filter;
    }

    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    public void setDimFilter(Map<String, String[]> dimFilter) {
        this.dimFilter = dimFilter;
    }

    public Map<String, Map<String, BigDecimal>> getMemberRateMap() {
        return memberRateMap;
    }

    public void setMemberRateMap(Map<String, Map<String, BigDecimal>> memberRateMap) {
        this.memberRateMap = memberRateMap;
    }

    public HashMap<String, String> getOrgCurrencyMap() {
        return orgCurrencyMap;
    }

    public void setOrgCurrencyMap(HashMap<String, String> orgCurrencyMap) {
        this.orgCurrencyMap = orgCurrencyMap;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public boolean isBizGroupIfMerge() {
        return bizGroupIfMerge;
    }

    public void setBizGroupIfMerge(boolean bizGroupIfMerge) {
        this.bizGroupIfMerge = bizGroupIfMerge;
    }
}
