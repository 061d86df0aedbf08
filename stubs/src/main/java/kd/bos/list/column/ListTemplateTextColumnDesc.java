// Stand-in for the host platform's description of a template text list column: the field it
// shows.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListTemplateTextColumnDesc extends ColumnDesc {

    private final String fieldKey;

    public ListTemplateTextColumnDesc(String key, String fieldKey) {
        super(key);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
