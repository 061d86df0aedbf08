// Stand-in for the host platform's data set columns: field names, found without regard to case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] names;

    public RowMeta(String... names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public Field[] getFields() {
        return Arrays.stream(names).map(Field::new).toArray(Field[]::new);
    }

    public Field getField(int index) {
        return new Field(names[index]);
    }

    public Field getField(String name) {
        return new Field(names[getFieldIndex(name)]);
    }

    public int getFieldCount() {
        return names.length;
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new AlgoException("No field " + name + " in " + Arrays.toString(names));
        }
        return i;
    }

    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new AlgoException("No field " + name + " in " + Arrays.toString(names));
        }
        return -1;
    }
}
