/*
 * Catalogs where OLAP data came from: each constant has a one-letter category code, a unique
 * numeric type from 100 to 119 and a multilingual label. Several constants share a letter (S1 to
 * S5 all use "S"), so lookups go by type. The Object overloads read the type from the leading
 * three digits of a Long and hand it to the type lookups.
 */
package kd.fi.bcm.common.enums;

/**
 * 操作类型
 */
public enum OlapSourceEnum {
	
    M1("M", 100, new MultiLangEnumBridge("手工录入", "OlapSourceEnum_1", "fi-bcm-common")),
    I1("I", 101, new MultiLangEnumBridge("数据集成", "OlapSourceEnum_2", "fi-bcm-common")),
    F1("F", 102, new MultiLangEnumBridge("公式取数", "OlapSourceEnum_3", "fi-bcm-common")),
    J1("J", 103, new MultiLangEnumBridge("调整分录", "OlapSourceEnum_4", "fi-bcm-common")),
    S1("S", 104, new MultiLangEnumBridge("汇率计算", "OlapSourceEnum_5", "fi-bcm-common")),
    S2("S", 105, new MultiLangEnumBridge("年初结转", "OlapSourceEnum_6", "fi-bcm-common")),
    S3("S", 106, new MultiLangEnumBridge("获取上年同期", "OlapSourceEnum_7", "fi-bcm-common")),
    S4("S", 107, new MultiLangEnumBridge("当期倒算或累计", "OlapSourceEnum_8", "fi-bcm-common")),
    T1("T", 108, new MultiLangEnumBridge("系统折算-标准折算", "OlapSourceEnum_18", "fi-bcm-common")),
    T2("T", 109, new MultiLangEnumBridge("系统折算-特殊折算公式", "OlapSourceEnum_19", "fi-bcm-common")),
    T3("T", 110, new MultiLangEnumBridge("系统折算-折算差设置", "OlapSourceEnum_20", "fi-bcm-common")),
    C1("C", 111, new MultiLangEnumBridge("合并汇总", "OlapSourceEnum_10", "fi-bcm-common")),
    A1("A", 112, new MultiLangEnumBridge("复制数据", "OlapSourceEnum_11", "fi-bcm-common")),
    A2("A", 113, new MultiLangEnumBridge("清除数据", "OlapSourceEnum_12", "fi-bcm-common")),
    A3("A", 114, new MultiLangEnumBridge("体系复制与迁移", "OlapSourceEnum_13", "fi-bcm-common")),
    A4("A", 115, new MultiLangEnumBridge("体系导入", "OlapSourceEnum_14", "fi-bcm-common")),
    A5("A", 116, new MultiLangEnumBridge("多维数据导入", "OlapSourceEnum_15", "fi-bcm-common")),
    R1("R", 117, new MultiLangEnumBridge("业务规则", "OlapSourceEnum_16", "fi-bcm-common")),
    E1("E", 118, new MultiLangEnumBridge("EPM客户端", "OlapSourceEnum_17", "fi-bcm-common")),
    S5("S", 119, new MultiLangEnumBridge("组织变动数据处理", "OlapSourceEnum_21", "fi-bcm-common"));

    private String number;
    private MultiLangEnumBridge bridge;
    /**
     * Unique per constant; the lookups below scan values() in declaration order and stop at the
     * first match.
     */
    private int type;

    OlapSourceEnum(String number, int type, MultiLangEnumBridge bridge) {
        this.number = number;
        this.type = type;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Returns "" rather than null for any type outside 100 to 119.
     */
    public static String getNameByType(int type) {
    	OlapSourceEnum[] ft = OlapSourceEnum.values();
        for (OlapSourceEnum t : ft) {
            if (type == t.getType()) {
                return t.getName();
            }
        }
        return "";
    }
    
    public static String getNumberByType(int type) {
    	OlapSourceEnum[] ft = OlapSourceEnum.values();
        for (OlapSourceEnum t : ft) {
            if (type == t.getType()) {
                return t.getNumber();
            }
        }
        return "";
    }


    
    /**
     * Only a Long is accepted; any other type, Integer included, yields "". The first three
     * characters of its decimal text become the type, so 1051234L gives 105, which is S2, and
     * returns "S". A negative value such as -12345L parses as -12 and matches nothing.
     */
    public static String getNumber( Object value) {
    	if(value instanceof Long){
    		if(value.toString().length()<3){
    			return "";
    		}
            int type = Integer.parseInt(value.toString().substring(0,3));
            return getNumberByType(type);
        }
        return "";
    }
    
    public static String getName( Object value) {
    	if(value instanceof Long){
    		if(value.toString().length()<3){
    			return "";
    		}
            int type = Integer.parseInt(value.toString().substring(0,3));
            return getNameByType(type);
        }
        return "";
    }
    
    /**
     * A type that matches returns its constant; otherwise any type above 200 returns R1, because
     * the first iteration fails the match against M1 and then reaches the check. Types 120 to 200
     * and below 100 return null, so 250 gives R1 and 150 gives null.
     */
    public static OlapSourceEnum getSourceEnumByType(int type){
    	OlapSourceEnum[] ft = OlapSourceEnum.values();
    	for (OlapSourceEnum t : ft) {
            if (type == t.getType()) {
                return t;
            }
            if(type>200){
            	return OlapSourceEnum.R1;
            }
        }
    	return null;
    }
    
}
