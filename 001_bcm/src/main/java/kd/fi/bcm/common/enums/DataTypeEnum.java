package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data type of a cell or a member (member property datatype): taken from the other dimensions,
 * currency amount, non-currency amount, text, date or enumeration.
 */
public enum DataTypeEnum {
    /**
     * The bridge holds the default Chinese text, its resource key and project. getName loads the
     * text for the current language on each call.
     */
    DEFAULT("0", new MultiLangEnumBridge("默认", "DataTypeEnum_0", "fi-bcm-common")),
    CURRENCY("1", new MultiLangEnumBridge("货币", "DataTypeEnum_1", "fi-bcm-common")),
    UNCURRENCY("2", new MultiLangEnumBridge("非货币", "DataTypeEnum_2", "fi-bcm-common")),
    TXT("3", new MultiLangEnumBridge("文本", "DataTypeEnum_3", "fi-bcm-common")),
    DATETP("4", new MultiLangEnumBridge("日期", "DataTypeEnum_4", "fi-bcm-common")),
    ENUMTP("5", new MultiLangEnumBridge("枚举", "DataTypeEnum_5", "fi-bcm-common"));

    /** The preset dimensions whose members carry a data type, in the order they decide a cell's type. */
    private static final List<String> TYPED_PRESET_DIMS = Arrays.asList("Account", "ChangeType", "AuditTrail",
            "DataSort", "MultiGAAP");

    public final String index;
    private final MultiLangEnumBridge bridge;

    DataTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The type of a stored code; null for an unknown code. */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        // A null or untrimmed code gives null.
        for (DataTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The type of a stored code; DEFAULT (take the type from other dimensions) for a blank or unknown code. */
    public static DataTypeEnum valueOfBy(String index) {
        // null, blank or "9" all give DEFAULT; " 3" is trimmed and gives TXT.
        DataTypeEnum e = index == null ? null : getDataTypeEnumByIndex(index.trim());
        return e == null ? DEFAULT : e;
    }

    /** The numbers of the model's preset dimensions whose members carry a data type, in deciding order. */
    public static List<String> getDataTypePerSetDims(long modelId) {
        List<String> present = new ArrayList<>();
        // Queries the model's dimensions on every call; nothing is cached.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            present.add(dim.getString("number"));
        }
        List<String> dims = new ArrayList<>(TYPED_PRESET_DIMS.size());
        // Walking the fixed list, not the query result, keeps the deciding order. Dimensions the
        // model lacks are skipped, so the result may be empty.
        for (String dim : TYPED_PRESET_DIMS) {
            if (present.contains(dim)) {
                dims.add(dim);
            }
        }
        return dims;
    }
}
