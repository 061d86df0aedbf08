// Stand-in for the host platform's description of a list column: its key.
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
