// Stand-in for the host platform's OLAP data writer of a save command: rows of the measures (in
// order) then the cross dimensions' members, written with the fixed dimensions and fixed measures
// when flushed; a null measure clears the cell's value.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.server.Cube;

public class OlapDataWriter implements AutoCloseable {

    private final Cube cube;

    private final SaveCommandInfo command;

    private final List<Object[]> pending = new ArrayList<>();

    OlapDataWriter(Cube cube, SaveCommandInfo command) {
        this.cube = cube;
        this.command = command;
        if (command.getMeasures().isEmpty()) {
            throw new IllegalArgumentException("A save command needs its measures");
        }
    }

    public void setValues(Object[] values) {
        int expected = command.getMeasures().size() + command.getDimensions().size();
        if (values.length != expected) {
            throw new IllegalArgumentException(String.format("A saved row has %d values, %d expected (measures %s, dimensions %s)",
                    values.length, expected, command.getMeasures(), command.getDimensions()));
        }
        pending.add(values.clone());
    }

    /** Writes the rows set so far. */
    public void flush() {
        List<String> measures = command.getMeasures();
        List<String> dims = command.getDimensions();
        for (Object[] row : pending) {
            Map<String, String> point = new LinkedHashMap<>();
            for (FixedDimension f : command.getFixedDimensions()) {
                point.put(f.getName(), f.getValue());
            }
            for (int i = 0; i < dims.size(); i++) {
                point.put(dims.get(i), row[measures.size() + i] == null ? null : row[measures.size() + i].toString());
            }
            Map<String, Object> values = new LinkedHashMap<>();
            boolean any = false;
            for (int i = 0; i < measures.size(); i++) {
                values.put(measures.get(i), row[i]);
                any |= row[i] != null;
            }
            for (Map.Entry<String, Object> f : command.getFixedMeasures()) {
                values.put(f.getKey(), any ? f.getValue() : null);
            }
            cube.write(point, values);
        }
        pending.clear();
    }

    @Override
    public void close() {
        flush();
    }
}
