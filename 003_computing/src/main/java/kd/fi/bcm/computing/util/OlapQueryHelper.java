/*
 * Runs one OLAP select and returns its rows as maps, keyed by the command's measure names followed
 * by its dimension names and filled position by position from the reader's value array.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * 多维数据查询帮助类。
 */
public class OlapQueryHelper {

    private OlapQueryHelper() {
    }

    /**
     * The rows of a select, each by name: the measures, then the selected dimensions' members.
     */
    public static List<Map<String, Object>> queryData(SelectCommandInfo commandInfo, OlapConnection olapConnection) {
        // Measures come before dimensions here because each name is paired with the reader value
        // at the same index.
        List<String> names = new ArrayList<>(commandInfo.getMeasures());
        names.addAll(commandInfo.getDimensions());
        List<Map<String, Object>> rows = new ArrayList<>();
        // Try-with-resources closes the reader even when reading a row throws.
        try (OlapDataReader reader = new OlapCommand(olapConnection, commandInfo).executeReader()) {
            // One array is reused for every row. Each row's values are copied into a new map
            // before the next call overwrites the array.
            Object[] values = new Object[names.size()];
            while (reader.next()) {
                reader.getValues(values);
                // A LinkedHashMap keeps the column order, so iterating a row gives the measures
                // first.
                Map<String, Object> row = new LinkedHashMap<>(names.size());
                for (int i = 0; i < names.size(); i++) {
                    row.put(names.get(i), values[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
