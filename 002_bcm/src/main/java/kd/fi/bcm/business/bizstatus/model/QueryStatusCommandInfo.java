package kd.fi.bcm.business.bizstatus.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What the cells to judge share: the model, the members fixed for all of them (viewpoint, page,
 * the members a formula names) and, by dimension, the member of the row or column a cell takes
 * ({id, number}) when that dimension is the same for the whole area.
 */
public class QueryStatusCommandInfo {

    private final String modelNumber;
    private final Map<String, String> fixDimension = new HashMap<>(16);
    /**
     * Not final because setCommonDims replaces the whole map.
     */
    private Map<String, Object[]> commonDims = new HashMap<>(16);
    /** The cells are judged for a formula calculation rather than for a report on screen. */
    private final Boolean formulaCal = Boolean.FALSE;

    public QueryStatusCommandInfo(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public Map<String, String> getFixDimension() {
        return fixDimension;
    }

    public void addFixDimension(String dimNumber, String memberNumber) {
        // A second call for the same dimension replaces its member.
        fixDimension.put(dimNumber, memberNumber);
    }

    public Map<String, Object[]> getCommonDims() {
        return commonDims;
    }

    /** The common member of a dimension as {id, number}. */
    public void addCommonDim(String dimNumber, Long memberId, String memberNumber) {
        commonDims.put(dimNumber, new Object[] {memberId, memberNumber});
    }

    /**
     * Members added before through addCommonDim are dropped; later addCommonDim calls write into
     * the map given here.
     */
    public void setCommonDims(Map<String, Object[]> commonDims) {
        this.commonDims = commonDims;
    }

    public Boolean getFormulaCal() {
        return formulaCal;
    }
}
