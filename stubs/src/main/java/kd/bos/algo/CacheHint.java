// Stand-in for the host platform's data-set cache hint: how long a cached data set lives.
package kd.bos.algo;

public class CacheHint {

    private long timeout = 60 * 60 * 1000L;

    /** The time to live in milliseconds. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}
