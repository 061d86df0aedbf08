/*
 * Lists three check effects, each with localised text and a string index from "1" to "3", and maps
 * a stored index back to its constant.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.annotation.SDKMark;

public enum CHKCheckEffectEnum {
    TipAndNotReport(ResManager.loadKDString("提示且禁止上报", "CHKCheckEffectEnum_0", "fi-bcm-common"), "1"),
    NoteAndReport(ResManager.loadKDString("批注后可上报", "CHKCheckEffectEnum_1", "fi-bcm-common"), "2"),
    TipAndReport(ResManager.loadKDString("仅提示可上报", "CHKCheckEffectEnum_2", "fi-bcm-common"), "3");

    private String name;

    private String index;

    CHKCheckEffectEnum(String name, String index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Reloads the text through ResManager on each call instead of returning the name captured when
     * the class was initialised. No constant reaches the default branch, since every index is "1",
     * "2" or "3".
     */
    public String getName() {
        switch (index) {
            case "1":
                return getTipAndNotReport();
            case "2":
                return getNoteAndReport();
            case "3":
                return getTipAndReport();
            default:
                return name;
        }

    }

    public String getIndex() {
        return index;
    }


    /**
     * Matches with equals on the stored index, so an index of "01" or null finds nothing and a
     * RuntimeException is thrown instead of a null return.
     */
    @SDKMark
    public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {
        for (CHKCheckEffectEnum p : CHKCheckEffectEnum.values()) {
            if (p.getIndex().equals(index)) {
                return p;
            }
        }
        throw new RuntimeException("error permEnum value : " + index);
    }


    private static String getTipAndNotReport() {
        return ResManager.loadKDString("提示且禁止上报", "CHKCheckEffectEnum_0", "fi-bcm-common");
    }

    private static String getNoteAndReport() {
        return ResManager.loadKDString("批注后可上报", "CHKCheckEffectEnum_1", "fi-bcm-common");
    }

    private static String getTipAndReport() {
        return ResManager.loadKDString("仅提示可上报", "CHKCheckEffectEnum_2", "fi-bcm-common");
    }
}
