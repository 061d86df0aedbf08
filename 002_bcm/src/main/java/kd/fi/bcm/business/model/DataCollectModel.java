package kd.fi.bcm.business.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What a data collection run knows of its model: the model number, and per "template||org" the
 * members of the template's dimensions (dimension number to member number).
 */
public class DataCollectModel {

    private String modelDy;
    /**
     * Keys take the form "template||org". Each value maps dimension number to member number.
     */
    private Map<String, Object> idMaps = new HashMap<>(16);

    /**
     * The model's number.
     */
    public String getModelDy() {
        return modelDy;
    }

    public void setModelDy(String modelDy) {
        this.modelDy = modelDy;
    }

    public Map<String, Object> getIdMaps() {
        return idMaps;
    }

    public void setIdMaps(Map<String, Object> idMaps) {
        // Null becomes an empty map so the getter never returns null. A given map is kept by
        // reference.
        this.idMaps = idMaps == null ? new HashMap<>(16) : idMaps;
    }
}
