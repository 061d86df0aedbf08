package kd.fi.bcm.formplugin.report.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data types of the members of one dimension of a model (their datatype field), read once.
 * For a member of enumeration type the key "number_item" gives the data type of its enumeration.
 */
public class DataTypeAcctCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final Map<String, String> dataTypes = new HashMap<>(64);

    public DataTypeAcctCacheInfo(long modelId, String entityName, String dimNumber) {
        this.dimNumber = dimNumber;
        // Without a datatype field the map stays empty, so every member reads as DEFAULT.
        if (entityName == null || !EntityMetadataCache.exists(entityName)
                || EntityMetadataCache.getDataEntityType(entityName).findProperty("datatype") == null) {
            return;
        }
        boolean hasEnum = EntityMetadataCache.getDataEntityType(entityName).findProperty("enumitem") != null;
        String fields = hasEnum ? "number,datatype,enumitem.datatype itemtype" : "number,datatype";
        // Only the members of this model are read, whichever dimension the instance is built for.
        QueryServiceHelper.query(entityName, fields, new QFilter[] {new QFilter("model", QCP.equals, modelId)}).forEach(r -> {
            // If two rows share a number, the one read later wins.
            dataTypes.put(r.getString("number"), r.getString("datatype"));
            if (hasEnum && r.getString("itemtype") != null) {
                // The enumeration's type is kept under "number_item", beside the member's own
                // entry.
                dataTypes.put(r.getString("number") + "_item", r.getString("itemtype"));
            }
        });
    }

    /**
     * The index of the member's data type (its datatype field); the DEFAULT index when it has none.
     */
    public String getMemberDataType(String dimNumber, String memberNumber) {
        String type = dataTypes.get(memberNumber);
        return type == null ? DataTypeEnum.DEFAULT.getOIndex() : type;
    }

    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String memberNumber) {
        return getMemberDataTypeEnum(dimNumber, memberNumber, false);
    }

    /**
     * The data type of the member; DEFAULT when it has none. With isDetail an enumeration member
     * gives the data type of its enumeration.
     */
    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String memberNumber, boolean isDetail) {
        String type = dataTypes.get(memberNumber);
        // The enumeration's type is used only for an ENUMTP member that has one; otherwise the
        // member's own type is kept.
        if (isDetail && DataTypeEnum.ENUMTP.getOIndex().equals(type) && dataTypes.get(memberNumber + "_item") != null) {
            type = dataTypes.get(memberNumber + "_item");
        }
        // An index that maps to no data type also reads as DEFAULT.
        DataTypeEnum e = type == null ? null : DataTypeEnum.getDataTypeEnumByIndex(type);
        return e == null ? DataTypeEnum.DEFAULT : e;
    }
}
