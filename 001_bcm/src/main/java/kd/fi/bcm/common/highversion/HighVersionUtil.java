/*
 * Runs an ICompatible action and catches only a NoSuchMethodError from it, treating that as a
 * platform method that is absent at run time. Depending on the overload, it then ignores the
 * error, throws KDBizException with the tip, or runs a fallback action.
 */
package kd.fi.bcm.common.highversion;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class HighVersionUtil {
	
	public static void doHighVersion(ICompatible hignVer){
		doHighVersion(hignVer, "");
	}
	
	public static void doHighVersion(ICompatible hignVer,String errorTip){
		try {
			hignVer.execute();
		} catch (NoSuchMethodError e) {
			// With an empty tip, including the one-argument overload, the missing method is
			// silently ignored.
			if (StringUtils.isNotEmpty(errorTip)) {
				throw new KDBizException(errorTip);
			}
		}
	}
	
	public static void doHighVersion(ICompatible hignVer,ICompatible lowVer){
		try {
			hignVer.execute();
		} catch (NoSuchMethodError e) {
			lowVer.execute();
		}
	}
}
