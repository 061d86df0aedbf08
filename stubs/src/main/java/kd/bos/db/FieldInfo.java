// Stand-in for the host platform's column description of a table (DB.getFieldInfo).
package kd.bos.db;

public class FieldInfo {

    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    /** The column name, lower case. */
    public String getFieldName() {
        return fieldName;
    }

    /** The column type, lower case, as the database names it (decimal, numeric, character varying...). */
    public String getDataType() {
        return dataType;
    }
}
