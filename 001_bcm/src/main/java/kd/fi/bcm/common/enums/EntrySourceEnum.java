/*
 * Classifies where an entry came from, giving each source an int value, a string number and a
 * localized name. getEnum maps a stored value back to its constant. The static helpers split the
 * values into linkage sources (2, 4, 6 and 9) and the remaining sources, as ints or as strings.
 * The _VAL constants repeat the same values as compile-time constants.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.cache.ThreadCache;

public enum EntrySourceEnum {
    CHECKAUTOCREATE(1,"checkautocreate", new MultiLangEnumBridge("对账自动生成","EntrySourceEnum_1","fi-bcm-common")),
    CHECKLINKAGECREATE(2,"checklinkagecreate",new MultiLangEnumBridge("对账联动生成","EntrySourceEnum_2","fi-bcm-common")) ,
    MANUALCREATE(3,"manualcreate" ,new MultiLangEnumBridge("手工生成","EntrySourceEnum_3","fi-bcm-common")),
    MANUALLINKAGECREATE(4,"manuallinkagecreate" , new MultiLangEnumBridge("手工联动生成","EntrySourceEnum_4","fi-bcm-common")),
    INVAUTOCREATE(5,"invautocreate" , new MultiLangEnumBridge("权益自动生成","EntrySourceEnum_5","fi-bcm-common")),
    INVLINKAGECREATE(6,"invlinkagecreate" ,new MultiLangEnumBridge("权益联动生成","EntrySourceEnum_6","fi-bcm-common")) ,
    IMPORTCREATE(7,"importcreate" ,new MultiLangEnumBridge("导入生成","EntrySourceEnum_7","fi-bcm-common")),
    RULECREATE(8,"rulecreate" , new MultiLangEnumBridge("业务规则生成","EntrySourceEnum_8","fi-bcm-common")),
    AUTOLINKCREATE(9,"autolinkcreate" , new MultiLangEnumBridge("自动联动生成","EntrySourceEnum_9","fi-bcm-common")),
    /**
     * Carries value 0, so a zero passed to getEnum resolves to this constant.
     */
    INVSHEETCREATE(0,"autolinkcreate" , new MultiLangEnumBridge("权益底稿生成","EntrySourceEnum_10","fi-bcm-common")),
    AUTOCREATE(10,"autocreate" , new MultiLangEnumBridge("自动生成","EntrySourceEnum_11","fi-bcm-common"));

    private int value;
    private String number;
    private String name;
    private MultiLangEnumBridge bridge;
    EntrySourceEnum(int value, String number, MultiLangEnumBridge bridge) {
        this.value = value;
        this.number = number;
        this.bridge=bridge;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Linear scan by value; a value with no constant, e.g. 11, throws RuntimeException with the
     * class name and the value in its message.
     */
    public static EntrySourceEnum getEnum(int v){
        for(EntrySourceEnum e : EntrySourceEnum.values()){
            if(e.getValue() == v){
                return e;
            }
        }
        throw new RuntimeException(EntrySourceEnum.class.getName()+"error value:"+v);
    }

    public static List<Integer> getLinkList(){
        // Fetched through ThreadCache under the key "getLinkList", with the lambda building [2, 4,
        // 6, 9] from the linkage constants. Arrays.asList gives a fixed-size list, so add or
        // remove throws.
        return ThreadCache.get("getLinkList", ()-> Arrays.asList(CHECKLINKAGECREATE.getValue(), MANUALLINKAGECREATE.getValue(), INVLINKAGECREATE.getValue(), AUTOLINKCREATE.getValue()));
    }

    public static String[] getEntrySources(){
        // The non-linkage sources as strings, in the order "1", "3", "5", "7", "8", "0", "10".
        return ThreadCache.get("getEntrySources", ()-> new String[] {CHECKAUTOCREATE.getValue() + "", MANUALCREATE.getValue() + "",
                INVAUTOCREATE.getValue() + "", IMPORTCREATE.getValue() + "", RULECREATE.getValue() + "",INVSHEETCREATE.getValue() + "",AUTOCREATE.getValue() + ""});

    }

    public static List<String> getLinkListToString(){
        return Arrays.asList(CHECKLINKAGECREATE.getValue() + "", MANUALLINKAGECREATE.getValue() + "", INVLINKAGECREATE.getValue() + "", AUTOLINKCREATE.getValue() + "");
    }

    /**
     * Same as getLinkListToString but without AUTOLINKCREATE, giving "2", "4", "6".
     */
    public static List<String> getLinkListToStringNotRule(){
        return Arrays.asList(CHECKLINKAGECREATE.getValue() + "", MANUALLINKAGECREATE.getValue() + "", INVLINKAGECREATE.getValue() + "");
    }

    /**
     * Plain int constants can serve as switch case labels, which getValue() results cannot.
     */
    public static final int CHECKAUTO_VAL = 1;
    public static final int CHECKLINKAGE_VAL = 2;
    public static final int MANUAL_VAL = 3;
    public static final int MANUALLINKAGE_VAL = 4;
    public static final int INVAUTO_VAL = 5;
    public static final int INVLINKAGE_VAL = 6;
    public static final int IMPORT_VAL = 7;
    public static final int RULE_VAL = 8;
    public static final int AUTOLINKAGE_VAL = 9;
    public static final int INVSHEETCREATE_VAL = 0;
    public static final int AUTOCREATE_VAL = 10;
}
