/*
 * Lists the outcomes of a check, with indexes 1 to 6 and a localised name each. The private
 * helpers supply that text both to the constant arguments and to getName.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

public enum CheckResultenum {
    /**
     * The name passed here is loaded once, when the enum class is initialised.
     */
    SUCCESS(getSuccess(), 1),
    REMIND(getRemind(), 2),
    FAIL(getFail(),3) ,
    NOFORMULA(getNoFormula(),4),
    ERROR(getError(),5),
    COMPLETE(getComplete(),6);
    private String name;

    private int index;

    CheckResultenum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Loads the text again on each call, picking the helper by index. The default branch returns
     * the stored name, but no constant reaches it, because indexes run from 1 to 6.
     */
    public String getName() {
        switch (index) {
            case 1:
                return getSuccess();
            case 2:
                return getRemind();
            case 3:
                return getFail();
            case 4:
                return getNoFormula();
            case 5:
               return getError();
            case 6:
               return getComplete();
            default:
                return name;
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * Each helper pairs a default Chinese text with a resource key numbered like the constant's
     * index.
     */
    private static String getSuccess() {
        return ResManager.loadKDString("成功", "CheckResultenum_1", "fi-bcm-common");
    }

    private static String getRemind() {
        return ResManager.loadKDString("提示", "CheckResultenum_2", "fi-bcm-common");
    }
    private static String getFail() {
        return ResManager.loadKDString("失败", "CheckResultenum_3", "fi-bcm-common");
    }
    private static String getNoFormula() {
        return ResManager.loadKDString("未设置勾稽检查公式", "CheckResultenum_4", "fi-bcm-common");
    }
    private static String getError() {
        return ResManager.loadKDString("校验异常", "CheckResultenum_5", "fi-bcm-common");
    }

    private static String getComplete() {
        return ResManager.loadKDString("校验完成", "CheckResultenum_6", "fi-bcm-common");
    }

}
