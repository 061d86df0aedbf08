package kd.fi.bcm.common.json;

/**
 * A JSON object (the served fastjson object under the project's name).
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {

    /**
     * Adds nothing, so instances act as fastjson JSONObject and can be passed where one is
     * expected.
     */
    private static final long serialVersionUID = 1L;
}
