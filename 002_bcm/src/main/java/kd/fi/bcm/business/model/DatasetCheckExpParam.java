/*
 * Carries the inputs for checking an expression against a dataset: the expression text, the
 * model's id, number and source type, the data source's type and id, a flag for showing tips, a
 * variable map and an ebDataset string. Every setter returns this, so calls can be chained on a
 * new instance. Fields keep Java defaults (null, or false for the flag) until set, and nothing
 * here checks them.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

public class DatasetCheckExpParam {

    private String expression;
    private Long modelId;
    private String modelSourceType;
    private String dataSrcType;
    private Long dataSrcId;
    /**
     * False unless setShowTips is called; it is read through getShowTips, not an is-prefixed
     * getter.
     */
    private boolean isShowTips;
    /**
     * Stays null until set, and the map passed in is stored by reference, not copied.
     */
    private Map<String, Object> varParams;
    private String modelNumber;
    private String ebDataset;

    /**
     * The no-argument constructor leaves every field at its default, so callers build the object
     * with the chained setters.
     */
    public DatasetCheckExpParam() {
    }

    public String getExpression() {
        return expression;
    }

    public DatasetCheckExpParam setExpression(String expression) {
        this.expression = expression;
        return this;
    }

    public Long getModelId() {
        return modelId;
    }

    public DatasetCheckExpParam setModelId(Long modelId) {
        this.modelId = modelId;
        return this;
    }

    public String getModelSourceType() {
        return modelSourceType;
    }

    public DatasetCheckExpParam setModelSourceType(String modelSourceType) {
        this.modelSourceType = modelSourceType;
        return this;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public DatasetCheckExpParam setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
        return this;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public DatasetCheckExpParam setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
        return this;
    }

    public boolean getShowTips() {
        return isShowTips;
    }

    public DatasetCheckExpParam setShowTips(boolean showTips) {
        isShowTips = showTips;
        return this;
    }

    public Map<String, Object> getVarParams() {
        return varParams;
    }

    /**
     * Returns this like every setter here, so setVarParams can sit anywhere in a chain.
     */
    public DatasetCheckExpParam setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
        return this;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public DatasetCheckExpParam setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public String getEbDataset() {
        return ebDataset;
    }

    public DatasetCheckExpParam setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
        return this;
    }
}
