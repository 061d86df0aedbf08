// Stand-in for the host platform's distributed lock: an in-process lock per key, held by a thread
// (re-entrant), with the time it was taken. close() releases what this handle still holds.
package kd.bos.dlock;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> HELD = new ConcurrentHashMap<>();

    private final String key;
    private int holds;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** The platform's lock without waiting for other nodes' queues; here the same lock. */
    public DLock fastMode() {
        return this;
    }

    private ReentrantLock lockOf() {
        return LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    private void taken() {
        holds++;
        HELD.putIfAbsent(key, new DLockInfo(key, Thread.currentThread().getName(), new Date()));
    }

    public void lock() {
        lockOf().lock();
        taken();
    }

    public boolean tryLock() {
        if (lockOf().tryLock()) {
            taken();
            return true;
        }
        return false;
    }

    public boolean tryLock(long millis) {
        try {
            if (lockOf().tryLock(millis, TimeUnit.MILLISECONDS)) {
                taken();
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        ReentrantLock lock = LOCKS.get(key);
        if (holds > 0 && lock != null && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
            if (!lock.isLocked()) {
                HELD.remove(key);
            }
        }
    }

    @Override
    public void close() {
        while (holds > 0) {
            int before = holds;
            unlock();
            if (holds == before) {
                break;
            }
        }
    }

    /** The held lock of the key, or null when nobody holds it. */
    public static DLockInfo getLockInfo(String key) {
        return HELD.get(key);
    }

    /** Drops the key's lock whoever holds it; later lockers get a fresh lock. */
    public static void forceUnlock(String key) {
        LOCKS.remove(key);
        HELD.remove(key);
    }

    public static void forceClear(String[] keys) {
        for (String key : keys) {
            forceUnlock(key);
        }
    }
}
