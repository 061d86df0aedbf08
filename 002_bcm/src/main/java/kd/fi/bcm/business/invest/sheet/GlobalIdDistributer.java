package kd.fi.bcm.business.invest.sheet;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Hands out new global long ids, fetched in batches and shared across threads: a batch is fetched
 * whenever fewer ids than the low-water mark remain.
 */
public class GlobalIdDistributer {

    private static final int DEFAULT_BATCH_SIZE = 100;

    private final int batchSize;
    private final int lowWater;
    private final Queue<Long> idPool = new ConcurrentLinkedQueue<>();

    public GlobalIdDistributer() {
        this(DEFAULT_BATCH_SIZE, 1);
    }

    /**
     * @param batchSize how many ids one fetch takes (at least 1)
     * @param lowWater  fetch again when fewer ids than this remain (at least 1)
     */
    public GlobalIdDistributer(int batchSize, int lowWater) {
        // Values below 1 are raised to 1, so every fetch adds ids and an empty pool always
        // triggers one.
        this.batchSize = Math.max(1, batchSize);
        this.lowWater = Math.max(1, lowWater);
    }

    public long getLongId() {
        Long id = null;
        // Another thread may take the last ids between the refill and poll, so the loop fetches
        // again until it gets one.
        while (id == null) {
            // Checked outside the lock to skip locking while ids remain, and again inside so that
            // only one waiting thread fetches a batch.
            if (idPool.size() < lowWater) {
                synchronized (this) {
                    if (idPool.size() < lowWater) {
                        for (long newId : GlobalIdUtil.genGlobalLongIds(batchSize)) {
                            idPool.add(newId);
                        }
                    }
                }
            }
            id = idPool.poll();
        }
        return id;
    }
}
