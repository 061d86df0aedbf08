package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

public class BcmDLockUtil {

	/**
	 * Milliseconds to wait for the report lock before giving up.
	 */
	public static long reportEntityWaitTime = 5000L;

	public static String OPENREPORT = "BDU.OR";
	public static String CAN = "BDU.CAN";
	public static String OPENREPORTWHENSAVE = "BDU.ORWS";


	/**
	 * 对 操作进行加锁
	 * @param modelId 模型
	 * @param sceneId 情景
	 * @param yearId 年份
	 * @param periodId 期间
	 * @param currencyId 货币
	 * @param entityId 实体
	 * @param operation 自定义的业务操作
	 */
	public static void lockReportEntity(Object modelId, Object sceneId, Object yearId, Object periodId, Object currencyId, Object entityId, Consumer<DLock> operation) {
		String reportLock = getReportLockKey(modelId, sceneId, yearId, periodId, currencyId,entityId);
		DLock lock = DLock.create(reportLock).fastMode();
		// If the lock is not obtained in time the operation is not executed and a business
		// exception is thrown.
		if(lock.tryLock(reportEntityWaitTime)) {
			try{
				operation.accept(lock);
			}catch (Exception e){
				// Any exception from the operation is rethrown as a business exception carrying
				// only the message, and the lock is still released in finally.
				throw new KDBizException(e.getMessage());
			}finally {
				lock.unlock();
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("当前报表正在被其他用户处理，请稍后再试。", "BcmDLockUtil_0", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * 获取 加锁key
	 * @param modelId 模型
	 * @param sceneId 情景
	 * @param yearId 年份
	 * @param periodId 期间
	 * @param currencyId 货币
	 * @param entityId 实体
	 * @return String dlockkey: bcm/reportLock/模型/情景/年份/期间/货币/实体
	 */
	public static String getReportLockKey(Object modelId, Object sceneId, Object yearId, Object periodId, Object currencyId, Object entityId) {
		// Key format is bcm/reportLock/model/scene/year/period/currency/entity; a null argument is
		// written as "null".
		return String.format("bcm/reportLock/%s/%s/%s/%s/%s/%s", modelId, sceneId, yearId, periodId,currencyId,entityId);
	}

	/**
	 * 获取 加锁key
	 * @param modelId 模型
	 * @param solution 方案
	 * @return String dlockkey: bcm/solutionLock/模型/方案
	 */
	public static String getSolutionLockKey(Object modelId, Object solution) {
		// The format ends with a trailing space, so the key includes it and must be built here to
		// match.
		return String.format("bcm/solutionLock/%s/%s ", modelId, solution);
	}


	// 打开报表校验
	public static void lockOpenReport(String key) {
		// These flags live in the app cache, not the distributed lock, and nothing here checks and
		// sets them atomically.
		AppCacheServiceHelper.put(OPENREPORT + key, true);
	}

	public static boolean tryOpenReport(String key) {
		return AppCacheServiceHelper.get(OPENREPORT + key) == null;
	}

	public static void canUnlockOpenReport(String key) {
		// Stores under CAN plus OPENREPORT plus key, a separate entry that unLockOpenReport does
		// not remove.
		AppCacheServiceHelper.put(CAN + OPENREPORT + key, true);
	}

	public static void unLockOpenReport(String key) {
		AppCacheServiceHelper.remove(OPENREPORT + key);
	}

	// 打开报表保存校验
	public static void lockOpenReportWhenSave(String key) {
		AppCacheServiceHelper.put(OPENREPORTWHENSAVE + key, true);
	}

	public static boolean tryOpenReportWhenSave(String key) {
		return AppCacheServiceHelper.get(OPENREPORTWHENSAVE + key) == null;
	}

	public static void unLockOpenReportWhenSave(String key) {
		AppCacheServiceHelper.remove(OPENREPORTWHENSAVE + key);
	}

}
