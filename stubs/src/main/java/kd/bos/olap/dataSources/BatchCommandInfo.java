// Stand-in for the host platform's OLAP batch command: levels run in order, each seeing what the
// levels before it wrote.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class BatchCommandInfo extends CommandInfo {

    private final List<Level> levels = new ArrayList<>();

    public void addLevel(Level level) {
        levels.add(level);
    }

    public List<Level> getLevels() {
        return levels;
    }
}
