// Stand-in for the host platform's local cache settings: how long an entry lives (seconds, 0 for
// ever) and how many entries a region keeps at most (0 for no limit).
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxItemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
