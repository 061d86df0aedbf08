// Stand-in for the host platform's trace span: a named, timed section of a request; closing it
// ends the span (logged at debug level).
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(TraceSpan.class);

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        LOG.debug("span " + type + "/" + name + " " + (System.currentTimeMillis() - start) + "ms");
    }
}
