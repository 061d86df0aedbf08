/*
 * Names three application identifiers and offers null-tolerant checks that compare an app id with
 * ApplicationTypeEnum codes. One check tests against five codes, and two test against one code
 * each.
 */
package kd.fi.bcm.common;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class AppUtil {
    // 合并应用
    public static final String APP_BCM = "bcm";

    // 一体化数据源，反写业务
    public static final String APP_DI = "di";

    // 合并平台/计算节点上部署
    public static final String APP_CALC_NODE = "bcm_calcnode";

    /**
     * A null appId returns false before any call to equals. Otherwise the id must exactly equal,
     * case included, the code of EB, BGMD, BGM, BGC or BGBD.
     */
    public static boolean isEpmAppId(String appId) {
        if ( appId != null && ( appId.equals(ApplicationTypeEnum.EB.getAppnum() )
                || appId.equals(ApplicationTypeEnum.BGMD.getAppnum())
                || appId.equals(ApplicationTypeEnum.BGM.getAppnum())
                || appId.equals(ApplicationTypeEnum.BGC.getAppnum())
                || appId.equals(ApplicationTypeEnum.BGBD.getAppnum())) ) {
            return true;
        }else{
            return false;
        }
    }

    public static boolean isEb(String appId) {
        if (appId != null && appId.equals(ApplicationTypeEnum.EB.getAppnum())) return true;
        else return false;
    }

    public static boolean isBGMD(String appId) {
        if ( appId != null && appId.equals(ApplicationTypeEnum.BGMD.getAppnum()) ) return true;
        else return false;
    }
}
