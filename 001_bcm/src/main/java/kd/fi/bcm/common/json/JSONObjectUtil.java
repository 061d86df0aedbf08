package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON text helpers.
 */
public class JSONObjectUtil {

    private JSONObjectUtil() {
    }

    /** The object of a JSON text with its keys in the order they are written. */
    public static JSONObject parseObjectOrder(String json) {
        // Without OrderedField, keys may come back in a different order. Note that this returns
        // fastjson's JSONObject, not this package's.
        return JSONObject.parseObject(json, Feature.OrderedField);
    }
}
