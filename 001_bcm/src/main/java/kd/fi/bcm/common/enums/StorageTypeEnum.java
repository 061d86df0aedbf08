package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * How a dimension member holds data; {@link #index} is the code kept in a member's storagetype field.
 */
public enum StorageTypeEnum {
    DEFAULT("1"),
    STORAGE("2"),
    SHARE("3"),
    UNSHARE("4"),
    DYNAMIC("5"),
    LABEL("6");

    public final String index;

    StorageTypeEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }

    /** The type of a storagetype code; null for a blank or unknown code. */
    public static StorageTypeEnum stringToStorageType(String index) {
        if (index == null) {
            return null;
        }
        // Codes are trimmed, so " 3 " gives SHARE.
        String code = index.trim();
        for (StorageTypeEnum type : values()) {
            if (type.index.equals(code)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isShare(String index) {
        // Trimmed the same way as stringToStorageType. isShare(null) is false, since SHARE's code
        // never equals null.
        return SHARE.index.equals(index == null ? null : index.trim());
    }

    /** The codes of the types that hold their own data (not shared, label or dynamic). */
    public static List<String> getRealStorageEnumIndexs() {
        // Arrays.asList gives a fixed-size list, so add or remove throws.
        return Arrays.asList(DEFAULT.index, STORAGE.index, UNSHARE.index);
    }
}
