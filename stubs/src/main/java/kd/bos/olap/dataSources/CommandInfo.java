// Stand-in for the host platform's OLAP command: what one OlapCommand sends to the cube (save,
// select, computing, batch or metadata).
package kd.bos.olap.dataSources;

public abstract class CommandInfo {

    /** The trace of the request the command belongs to (shown with the cube's log of the command). */
    private String traceId;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
