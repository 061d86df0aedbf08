// Stand-in for the host platform's SQL parameter: a name, a java.sql.Types type and a value; DB binds
// its value.
package kd.bos.dataentity;

import java.io.Serializable;

public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
