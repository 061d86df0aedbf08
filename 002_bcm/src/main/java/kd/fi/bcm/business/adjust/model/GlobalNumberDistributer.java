package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Lists;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.fi.bcm.common.util.CodeRuleUtil;

/**
 * Hands out code-rule numbers for one entity property, prefetched 500 at a time and shared across
 * threads.
 */
public class GlobalNumberDistributer {

    private String entityName;
    private String property;

    private volatile Queue<String> numberPool = new ConcurrentLinkedQueue<>();

    private static int defaultBatchCount = 500;

    public GlobalNumberDistributer(String entityName, String property) {
        this.entityName = entityName;
        this.property = property;
    }

    /**
     * 创建新的单号
     */
    public String createNewNumber() {
        // Double-checked refill: only one thread fetches a batch when the pool runs dry; others
        // see the filled queue. If the pool empties again before poll, the thread refills and retries.
        String number = numberPool.poll();
        while (number == null) {
            synchronized (this) {
                if (numberPool.isEmpty()) {
                    numberPool.addAll(Lists.newArrayList(CodeRuleUtil.batchGetCodeRuleNumbers(this.entityName, this.property, defaultBatchCount)));
                }
            }
            number = numberPool.poll();
        }
        return number;
    }
}
