// Stand-in for the host platform's OLAP command: what one OlapCommand sends to the cube (save,
// select, computing, batch or metadata).
package kd.bos.olap.dataSources;

public abstract class CommandInfo {
}
