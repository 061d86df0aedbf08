/*
 * Translates member range bound codes (10, 20, 30, 40, 50, 60, 70, 90, 110) into a localized
 * description around a member name, and into range keywords such as "children" or "base". It also
 * parses those keywords back into codes. getMemberRangeNumber and covertRangeNumber are inverses
 * over these nine codes.
 */
package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class MemberRangeUtil {


    /**
     * Code 10 and any unlisted code return memberName unchanged. The other codes load a localized
     * pattern and put memberName into its %s, so code 20 with member A describes the direct
     * children of A without A itself.
     */
    public static String getMemberRangeStr(String memberName , int memberBound) {
        switch (memberBound) {
            case 10:
                return memberName;
            case 20:
                return String.format(ResManager.loadKDString("%s的直接下级不含自己", "MemberRangeUtil_1", "fi-bcm-common", new Object[0]), memberName);
            case 30:
                return String.format(ResManager.loadKDString("%s的直接下级含自己", "MemberRangeUtil_2", "fi-bcm-common", new Object[0]), memberName);
            case 40:
                return String.format(ResManager.loadKDString("%s的所有下级不含自己", "MemberRangeUtil_3", "fi-bcm-common", new Object[0]), memberName);
            case 50:
                return String.format(ResManager.loadKDString("%s的所有下级含自己", "MemberRangeUtil_4", "fi-bcm-common", new Object[0]), memberName);
            case 60:
                return String.format(ResManager.loadKDString("%s的所有平级不含自己", "MemberRangeUtil_5", "fi-bcm-common", new Object[0]), memberName);
            case 70:
                return String.format(ResManager.loadKDString("%s的所有平级含自己", "MemberRangeUtil_6", "fi-bcm-common", new Object[0]), memberName);
            case 90:
                return String.format(ResManager.loadKDString("%s的所有_仅明细成员", "MemberRangeUtil_7", "fi-bcm-common", new Object[0]), memberName);
            case 110:
                return String.format(ResManager.loadKDString("%s的所有_仅非明细成员", "MemberRangeUtil_8", "fi-bcm-common", new Object[0]), memberName);
            default:
                return memberName;
        }
    }

    /**
     * Unlisted codes fall back to "", the same keyword as code 10, so they parse back as 10.
     */
    public static String getMemberRangeNumber(int membbound){
        switch (membbound) {
            case 10:
                return "";
            case 20:
                return "children";
            case 30:
                return "ichildren";
            case 40:
                return "descendants";
            case 50:
                return "idescendants";
            case 60:
                return "siblings";
            case 70:
                return "isiblings";
            case 90:
                return "base";
            case 110:
                return "nonbase";
            default:
                return "";
        }
    }

    /**
     * Unlike the two lookups above, an unrecognised keyword throws KDBizException instead of
     * falling back. A null string throws NullPointerException from the string switch.
     */
    public static int covertRangeNumber(String number){
        switch (number){
            case "" :
                return 10;
            case "children" :
                return 20;
            case "ichildren" :
                return 30;
            case "descendants" :
                return 40;
            case "idescendants" :
                return 50;
            case "siblings" :
                return 60;
            case "isiblings" :
                return 70;
            case "base" :
                return 90;
            case "nonbase" :
                return 110;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("输入的范围标识编码%s不符合标准，解析失败！", "MemberRangeUtil_9", "fi-bcm-common", new Object[0]),number));
        }

    }
}
