package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Access to the parts of a sheet json (the browser sheet's format: sheets by name, each with its
 * data and the cells of it by row and column: {"sheets":{"Sheet1":{"data":{"dataTable":{"0":{"1":
 * {"value":..,"formula":..}}}}}}}).
 */
public class DataAndJsonTranslator {

    private DataAndJsonTranslator() {
    }

    /**
     * The cell table (row number to column number to cell) of the named sheet. Missing levels are
     * created in the json, so cells put into the result are part of it.
     */
    public static JSONObject getDataTable(JSONObject spreadJson, String sheetName) {
        // Reading through this call changes spreadJson whenever a level is missing.
        JSONObject sheets = child(spreadJson, "sheets");
        JSONObject sheet = child(sheets, sheetName);
        JSONObject data = child(sheet, "data");
        return child(data, "dataTable");
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject obj = parent.getJSONObject(key);
        if (obj == null) {
            obj = new JSONObject();
            // The new object is put in the parent, so later calls find the same one.
            parent.put(key, obj);
        }
        return obj;
    }
}
