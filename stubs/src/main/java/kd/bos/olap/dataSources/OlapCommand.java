// Stand-in for the host platform's OLAP command: sends one command to the connection's cube.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.olap.server.Cube;
import kd.bos.olap.server.OlapServer;

public class OlapCommand {

    private final OlapConnection connection;

    private final CommandInfo command;

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    private Cube cube() {
        return OlapServer.cube(connection.getCatalog());
    }

    /** Runs a computing, batch or metadata command. */
    public void executeNonQuery() {
        run(cube(), command);
    }

    /** Runs a computing (or batch) command. */
    public void executeCompute() {
        if (!(command instanceof ComputingCommandInfo) && !(command instanceof BatchCommandInfo)) {
            throw new IllegalStateException("Not a computing command: " + command);
        }
        run(cube(), command);
    }

    private static void run(Cube cube, CommandInfo c) {
        if (c instanceof ComputingCommandInfo) {
            cube.compute((ComputingCommandInfo) c);
        } else if (c instanceof BatchCommandInfo) {
            for (Level level : ((BatchCommandInfo) c).getLevels()) {
                for (CommandInfo each : level.getCommands()) {
                    run(cube, each);
                }
            }
        } else if (c instanceof MetadataCommandInfo) {
            cube.apply((MetadataCommandInfo) c);
        } else if (c instanceof SaveCommandInfo) {
            throw new IllegalStateException("A save command sends its rows through CreateWriter()");
        } else {
            throw new IllegalStateException("A select command is read through executeReader() or executeCellSet(): " + c);
        }
    }

    /** The rows of a select command. */
    public OlapDataReader executeReader() {
        return new OlapDataReader(cube().select(select()));
    }

    /** The cells of a select command over its selected dimensions, members as the builder gives them. */
    public CellSet executeCellSet(StringMetadataBuilder builder) {
        SelectCommandInfo select = select();
        Cube cube = cube();
        String[] dims = cube.dimensions(select.getDimensions()).toArray(new String[0]);
        String[] measures = select.getMeasures().toArray(new String[0]);
        CellSet cellSet = new CellSet(dims, measures);
        for (Object[] row : cube.select(select)) {
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                Object m = row[measures.length + i];
                members[i] = m == null ? null : builder.build(dims[i], m.toString());
            }
            for (int i = 0; i < measures.length; i++) {
                if (row[i] != null) {
                    cellSet.set(members, measures[i], row[i]);
                }
            }
        }
        return cellSet;
    }

    /** A writer for the rows of a save command. */
    public OlapDataWriter CreateWriter() {
        if (!(command instanceof SaveCommandInfo)) {
            throw new IllegalStateException("Not a save command: " + command);
        }
        return new OlapDataWriter(cube(), (SaveCommandInfo) command);
    }

    private SelectCommandInfo select() {
        if (!(command instanceof SelectCommandInfo)) {
            throw new IllegalStateException("Not a select command: " + command);
        }
        return (SelectCommandInfo) command;
    }
}
