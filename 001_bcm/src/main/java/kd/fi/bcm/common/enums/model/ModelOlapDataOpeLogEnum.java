/*
 * Lists the kinds of multidimensional data operations that get logged, each with a numeric code
 * from 0 to 3 and a localized label loaded through ResManager from the fi-bcm-common resource
 * group. The private static helpers resolve the labels while the constants are built, so getName
 * returns the text loaded when the class initialized.
 */
package kd.fi.bcm.common.enums.model;

import kd.bos.dataentity.resource.ResManager;

public enum ModelOlapDataOpeLogEnum {
    OPE_PUSHDB(0, getPushDb()),
    OPE_PUSHFILE(1, getPushFile()),
    OPE_IMPORT(2, getImport()),
    OPE_TASK(3, getTimeTask());


    int code;
    String name;

    ModelOlapDataOpeLogEnum(int code, String name){
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    private static String getPushDb() {
        return ResManager.loadKDString("提取到多维库", "ModelOlapDataOpeLogEnum_0", "fi-bcm-common");
    }

    private static String getPushFile() {
        return ResManager.loadKDString("提取到平面文件", "ModelOlapDataOpeLogEnum_1", "fi-bcm-common");
    }

    private static String getImport() {
        return ResManager.loadKDString("多维数据导入", "ModelOlapDataOpeLogEnum_2", "fi-bcm-common");
    }

    private static String getTimeTask() {
        return ResManager.loadKDString("智能调度", "ModelOlapDataOpeLogEnum_3", "fi-bcm-common");
    }
}
