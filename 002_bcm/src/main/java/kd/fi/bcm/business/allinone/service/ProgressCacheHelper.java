/*
 * Keeps two progress counters per id in the application cache, stored as one
 * "leafCount,otherCount" string under KEY_PROCESS plus the id. initProcess writes "0,0" only when
 * no entry exists. setProcess adds one to either counter through resetProcess, holding a
 * distributed lock named by the same key. getProcess parses the pair back and returns (-1,-1) when
 * nothing is stored. resetProcessNoLock overwrites both counts directly, and removeProcess deletes
 * the entry.
 */
package kd.fi.bcm.business.allinone.service;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ProgressCacheHelper{
    public static final String KEY_PROCESS = "MergeCount$";

    public static void initProcess(long id) {
    	String key = KEY_PROCESS + id;
    	if(AppCacheServiceHelper.get(key) == null) {
    		AppCacheServiceHelper.put(key, "0,0");
    	}
    }

    /**
     * If the first attempt throws, it runs once more; if that also throws, the thread trace is
     * saved as an error log under the id and nothing is rethrown, so callers never see the
     * failure.
     */
    public static void setProcess(long id, boolean isLeaf) {
    	try {
    		resetProcess(id, isLeaf);
    	} catch (Exception ex) {
    		try {
    			resetProcess(id, isLeaf);
    		} catch (Exception e) {
    			ErrorLogServiceHelper.saveErrorLog(id, "MergeSetProcess", "", ThrowableHelper.getThreadTrace()); 
    		}
    	}
    }
    
    
    /**
     * If tryLock returns false, the method returns without changing either count and without
     * throwing.
     */
    private static void resetProcess(long id, boolean isLeaf) {
    	String key = KEY_PROCESS + id;
    	// The lock name equals the cache key, so increments for one id are serialised, while
    	// different ids do not block each other; try-with-resources closes the lock.
    	try(DLock lock = DLock.create(key)){
    		if(lock.tryLock(3000)){
    			try {
    				if(AppCacheServiceHelper.get(key) == null) {
    					// With no stored entry, counting starts from zero, so the first call
    					// stores "1,0" for a leaf and "0,1" otherwise.
    					int leafCount = 0, orgCount = 0;
    					if(isLeaf) {
    						leafCount++;
    					} else {
    						orgCount++;
    					}
    					AppCacheServiceHelper.put(key, leafCount + "," + orgCount);
    				} else {
    					String value = (String) AppCacheServiceHelper.get(key);
        				// Example: a stored "3,2" with isLeaf false becomes "3,3".
        				String[] split = value.split(",");
        				int leafCount = Integer.parseInt(split[0]), orgCount = Integer.parseInt(split[1]);
        				if(isLeaf) {
        					leafCount++;
        				} else {
        					orgCount++;
        				}
    					AppCacheServiceHelper.put(key, leafCount + "," + orgCount);
    				}
    			} finally {
    				// Unlocking in finally releases the lock even if the stored value fails to
    				// parse.
    				lock.unlock();
    			}
    		}
    	}
    }

    /**
     * Writes both counts as given without taking the lock that resetProcess uses.
     */
    public static void resetProcessNoLock(long id, int leafCount, int mergeCount) {
    	String key = KEY_PROCESS + id;
    	AppCacheServiceHelper.put(key, leafCount + "," + mergeCount);
    }

    public static void removeProcess(Long id) {
        AppCacheServiceHelper.remove(KEY_PROCESS + id);
    }

    /**
     * Returns (leaf finished, sub finished); (-1,-1) means no entry and is distinct from the "0,0"
     * that initProcess seeds.
     */
    public static Pair<Integer, Integer> getProcess(Long id) {
    	String key = KEY_PROCESS + id;
    	if(AppCacheServiceHelper.get(key) != null) {
    		String value = (String) AppCacheServiceHelper.get(key);
    		String[] split = value.split(",");
    		int leafFinishedCount = Integer.parseInt(split[0]), subFinishedCount = Integer.parseInt(split[1]);
    		return Pair.onePair(leafFinishedCount, subFinishedCount);
    	}
        return Pair.onePair(-1, -1);
    }
}
