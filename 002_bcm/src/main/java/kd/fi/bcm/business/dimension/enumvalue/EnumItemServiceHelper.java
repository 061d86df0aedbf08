/*
 * Loads a model's enum items with their values and links each dimension member that references an
 * enum item to that item. getEnumItemMapVlaues queries the model's enum items, then all values of
 * those items, and groups the value rows by item id. getAllEnumDimensionMember runs the same
 * model-and-enumitem filter against four member tree entities. It passes each result to
 * setMemEnumItem, which fills one shared map keyed by dimension number and member number.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class EnumItemServiceHelper {

    /**
     * 获取维度枚举项，模型和维度二选一
     */
    public static DynamicObjectCollection queryDimensionEnumItem(long modelId, long dimensionId){
        QFBuilder filters = new QFBuilder();
        // A modelId of 0 switches the filter to the dimension, so when both ids are non-zero only
        // the model is used.
        if(modelId != 0){
            filters.add("model", "=", modelId);
        }else{
            filters.add("dimension", "=", dimensionId);
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem","id,name,datatype,dimension", filters.toArray());
        return dcs;
    }

    /**
     * 根据枚举项id获取所有枚举项值
     * @param ids
     * @return
     */
    public static DynamicObjectCollection queryEnumValue(Set<Long> ids){
        QFBuilder filters = new QFBuilder();
        filters.add("enumitemid", "in", ids);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumvalue",
                "id,enumvalue,masterid,enumitemid,name,datatype,dimension", filters.toArray(), "dseq");
        return dcs;
    }

    public static DynamicObjectCollection queryEnumValueByValueId(Set<Long> ids){
        QFBuilder filters = new QFBuilder();
        filters.add("id", "in", ids);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumvalue",
                "id,enumvalue,masterid,enumitemid,name,datatype,dimension", filters.toArray(), "dseq");
        return dcs;
    }

    /**
     * 获取当前模型的枚举项ID-List<枚举值>
     */
    public static Map<Long, EnumItem> getEnumItemMapVlaues(long modelId){
        // Passing 0 as dimensionId is ignored here because modelId is expected to be non-zero.
        DynamicObjectCollection dcs = queryDimensionEnumItem(modelId, 0);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dc : dcs) {
            ids.add(dc.getLong("id"));
        }
        DynamicObjectCollection doc = queryEnumValue(ids);
        Map<Long, EnumItem> maps = new HashMap<>();
        // Items are built from value rows, so an enum item with no values never appears in the
        // result. For example, rows (item 5, v1), (item 5, v2) and (item 7, v3) give {5: [v1, v2],
        // 7: [v3]}.
        for (DynamicObject dc : doc) {
            long enumitemid = dc.getLong("enumitemid");
            if(!maps.containsKey(enumitemid)){
                // The dimension, data type and name of the item are read from the first value row
                // of that item; later rows only add values.
                EnumItem enumItem = new EnumItem(enumitemid, dc.getLong("dimension"),
                        DataTypeEnum.valueOfBy(dc.getString("datatype")), dc.getString("name"));
                //组装值值对象
                List<Enumvalue> enumvalues = new ArrayList<>();
                enumvalues.add(new Enumvalue(dc.getLong("id"), dc.getString("masterid"), dc.getString("enumvalue"), enumitemid));
                enumItem.setEnumvalues(enumvalues);
                maps.put(enumitemid, enumItem);
            } else {
                Enumvalue enumvalue = new Enumvalue(dc.getLong("id"), dc.getString("masterid"), dc.getString("enumvalue"), enumitemid);
                maps.get(enumitemid).getEnumvalues().add(enumvalue);
            }
        }
        return maps;
    }

    /**
     * 获取当前模型下设置枚举项维度所有成员
     */
    public static Map<String, MemberEnum> getAllEnumDimensionMember(long modelId){
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", modelId);
        // The same filter array is reused for all four member queries below, and `enumitem > 0`
        // keeps only members with an enum item set.
        filters.add("enumitem", ">", 0);
        DynamicObjectCollection scenes = QueryServiceHelper.query("bcm_scenemembertree",
                "id,number,dimension.id,dimension.number,enumitem", filters.toArray());
        DynamicObjectCollection accounts = QueryServiceHelper.query("bcm_accountmembertree",
                "id,number,dimension.id,dimension.number,enumitem", filters.toArray());
        DynamicObjectCollection changeTypes = QueryServiceHelper.query("bcm_changetypemembertree",
                "id,number,dimension.id,dimension.number,enumitem", filters.toArray());
        DynamicObjectCollection definedMems = QueryServiceHelper.query("bcm_userdefinedmembertree",
                "id,number,dimension.id,dimension.number,dimension,enumitem", filters.toArray());
        Map<Long, EnumItem> item2Values = getEnumItemMapVlaues(modelId);
        Map<String, MemberEnum> maps = new HashMap<>();
        // Results from the four entities go into one map, so a later call overwrites an earlier
        // entry with the same key.
        setMemEnumItem(scenes, item2Values, maps);
        setMemEnumItem(accounts, item2Values, maps);
        setMemEnumItem(changeTypes, item2Values, maps);
        setMemEnumItem(definedMems, item2Values, maps);
        return maps;
    }

    private static void setMemEnumItem(DynamicObjectCollection accounts, Map<Long, EnumItem> item2Values, Map<String, MemberEnum> maps){
        for (DynamicObject member : accounts) {
            long id = member.getLong("id");
            long dimId = member.getLong("dimension.id");
            // 判断是否设置枚举项
            EnumItem enumItem = item2Values.get(member.getLong("enumitem"));
            //存在并判断数据类型
            if(enumItem != null){
                DataTypeEnum dataTypeEnum = enumItem.getDataType();
                String dimNum = member.getString("dimension.number");
                String number = member.getString("number");
                MemberEnum memberEnum = new MemberEnum(id, number, dimId, dimNum, dataTypeEnum, enumItem);
                // The key joins the dimension number and member number with a bar; for example,
                // dimension "Account" and member "A001" give "Account|A001".
                maps.put(dimNum + "|" + number, memberEnum);
            }
        }
    }

}
