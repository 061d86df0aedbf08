/*
 * Builds IntrField lists describing the columns of an internal-trade template from its
 * custom-field rows (bcm_extmodelfield, tagged "ext") and its dimension rows (bcm_extmodeldim,
 * tagged "dim"). The list readers share getDimFieldsQFilter for the dimension side, so every
 * dimension list they return leaves out the intercompany and my-company dimensions. The
 * single-field lookups go the other way: each tries the custom-field table first, falls back to
 * the dimension table and returns null when neither matches. The built-in buy and sell fields are
 * added only by getTmpFields4Tmpl and getTmpFieldInfoById.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class ExtDimHelper {


    /**
     * 获取取的所有自定义字段+维度列，包括买方和卖方，
     * 卖方、买方在前两位，其他按用户设置的顺序
     *
     * @param extModelId 模板ID
     * @Return List<IntrField>
     */
    public static List<IntrField> getTmpFieldInludeBuySelll(Long extModelId) {
        // Returns the sell field at index 0, the buy field at index 1, then the template's own
        // fields sorted by seq.
        return getTmpFields4Tmpl(extModelId, true);
    }


    /**
     * 获取取的所有自定义字段+维度列
     *
     * @param extModelId 模板ID
     * @Return List<IntrField>
     */
    public static List<IntrField> getTmpFieldByExtModelId(Long extModelId) {
        return getTmpFields4Tmpl(extModelId, false);
    }


    /**
     * With the flag set, a new list is built so the sell and buy entries stay at the front and are
     * never part of the seq sort. Without it, the sorted list from getTmpFields is returned as is.
     */
    public static List<IntrField> getTmpFields4Tmpl(Long extModelId, boolean isIncludeBuySellField) {

        // The fixed leading capacity of 16 in the result only sizes the backing array; any number
        // of template fields can follow.
        List<IntrField> tmpFields = getTmpFields(extModelId);
        if (isIncludeBuySellField) {
            List<IntrField> reulst = new ArrayList<>(16);
            // 添加卖方字段
            reulst.add(IntrField.getSellField());
            // 添加买方字段
            reulst.add(IntrField.getBuyField());
            reulst.addAll(tmpFields);
            return reulst;
        }
        return tmpFields;
    }

    /**
     * 获取取的所有自定义字段+维度列
     *
     * @param extModelId 模板ID
     * @Return List<IntrField>
     */
    public static List<IntrField> getTmpFields(Long extModelId) {
        // 添加自定义字段
        QFBuilder extBuilder = new QFBuilder();
        // Both builders hold the same condition, but each array goes to a different entity query.
        extBuilder.add("extmodelid", "=", extModelId);

        // 添加维度字段
        QFBuilder dimBuilder = new QFBuilder();
        // Kept separate from extBuilder so each query receives its own filter array.
        dimBuilder.add("extmodelid", "=", extModelId);

        return getTmpFields(extBuilder.toArray(), dimBuilder.toArray());
    }

    /**
     * 根据条件获取取的所有自定义字段+维度列
     *
     * @param extFieldQFilter 自定义字段QFilter
     * @param dimFieldQFilter 维度字段QFilter
     * @Return List<IntrField>
     */
    public static List<IntrField> getTmpFields(QFilter[] extFieldQFilter, QFilter[] dimFieldQFilter) {
        // Custom-field rows are added first and dimension rows after, and this order matters for
        // the stable sort at the end.
        List<IntrField> result = new ArrayList<>(16);
        // 自定义字段
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield",
                "id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
                extFieldQFilter, "sequence,extfield.number");
        // The rows come back ordered by sequence and then by field number. Each one keeps the
        // datatype stored on its field definition.
        if (extmodelfield != null) {
            for (DynamicObject extField : extmodelfield) {
                result.add(new IntrField(extField.getLong("extfield.id"),
                        extField.getLong("id"), "ext",
                        extField.getString("extfield.number"),
                        extField.getString("extfield.name"),
                        extField.getString("extfield.datatype"),
                        extField.getInt("sequence")));
            }
        }
        // 维度字段
        result.addAll(getDimFieldsQFilter(dimFieldQFilter));
        // 排序
        result.sort(Comparator.comparing(IntrField::getSeq,
                Comparator.nullsFirst(Comparator.naturalOrder())));
        // The combined list is re-sorted by seq with null seq values first. The sort is stable, so
        // a custom field and a dimension with equal seq keep the custom field first. Example:
        // custom seqs 1 and 3 plus a dimension with seq 2 give the order 1, 2, 3.
        return result;
    }


    /**
     * 获取bcm_extmodeldim的数据
     *
     * @param extModelId 模板ID
     * @Return List<IntrField>
     */
    public static List<IntrField> getDimFields(Long extModelId) {

        // 维度字段
        QFBuilder dimBuilder = new QFBuilder();
        // Unlike getTmpFields, no custom fields are read, so only dimension columns come back,
        // ordered by sequence.
        dimBuilder.add("extmodelid", "=", extModelId);

        return getDimFieldsQFilter(dimBuilder.toArray());
    }

    /**
     * 获取extmodeldim表的数据
     *
     * @param refIds 条件
     * @Return List<IntrField>
     */
    public static List<IntrField> getDimFieldByRefIds(Set<Long> refIds) {

        // 维度字段
        QFBuilder dimBuilder = new QFBuilder();
        // Matches on the bcm_extmodeldim primary key. If a given id points at the intercompany or
        // my-company row, that row is dropped, so the result can be shorter than refIds.
        dimBuilder.add("id", "in", refIds);

        return getDimFieldsQFilter(dimBuilder.toArray());
    }


    /**
     * 获取bcm_extmodeldim的数据，排除往来组织和本方组织维度
     *
     * @param dimFieldQFilter 维度字段QFilter
     * @Return List<IntrField>
     */
    private static List<IntrField> getDimFieldsQFilter(QFilter[] dimFieldQFilter) {
        // Both the filtered and the unfiltered list paths come through here, so the two excluded
        // dimensions below never appear in any dimension list.
        List<IntrField> result = new ArrayList<>(16);
        // 维度字段
        DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim",
                "id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                dimFieldQFilter, "sequence");
        if (extmodeldim != null) {
            for (DynamicObject dimField : extmodeldim) {
                String dimNum = dimField.getString("dimension.number");
                // The intercompany dimension is skipped here; getTmpFieldByRefId and
                // getTmpFieldByNum do not apply this exclusion.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
                    continue;
                }
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
                    continue;
                }
                // Dimension columns carry no datatype of their own, so each one is given the TXT
                // type index.
                result.add(new IntrField(dimField.getLong("dimension.id"),
                        dimField.getLong("id"), "dim",
                        dimNum,
                        dimField.getString("dimension.name"),
                        DataTypeEnum.TXT.getOIndex(),
                        dimField.getInt("sequence")));
            }
        }
        return result;
    }


    /**
     * 根据refId 获取维度或自定义字段
     *
     * @param fieldRefId 本身就是extmodeldim或extmodelfield的主键ID
     * @Return IntrField
     */
    public static IntrField getTmpFieldByRefId(Long fieldRefId) {

        // 主表上的字段
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
                new QFilter("id", "=", fieldRefId).toArray());
        // The custom-field table is checked first. If the same id also exists in bcm_extmodeldim,
        // the custom field wins.
        if (extField != null) {
            return new IntrField(extField.getLong("extfield.id"),
                    extField.getLong("id"), "ext",
                    extField.getString("extfield.number"),
                    extField.getString("extfield.name"),
                    extField.getString("extfield.datatype"),
                    extField.getInt("sequence"));
        }

        // Only runs when no custom-field row has this id. No dimension is excluded here, so
        // intercompany and my-company rows can be returned.
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
                "id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                new QFilter("id", "=", fieldRefId).toArray());
        if (dimField != null) {
            return new IntrField(dimField.getLong("dimension.id"),
                    dimField.getLong("id"), "dim",
                    dimField.getString("dimension.number"),
                    dimField.getString("dimension.name"),
                    DataTypeEnum.TXT.getOIndex(),
                    dimField.getInt("sequence"));
        }
        // Null means neither table holds a row with this id.
        return null;
    }

    /**
     * 获取自定义字段和维度的信息
     *
     * @param fieldId 字段ID
     *                不需要设置 extModelId、refId、 seq
     * @Return IntrField
     */
    public static IntrField getTmpFieldById(Long fieldId) {

        // Reads the field definitions themselves, not a template's rows. The refId and the
        // datatype are therefore passed as null.
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_structofextend",
                "id,number,name",
                new QFilter("id", "=", fieldId).toArray());
        if (extField != null) {
            return new IntrField(extField.getLong("id"),
                    null, "ext",
                    extField.getString("number"),
                    extField.getString("name"),
                    null);
        }

        // Only reached when no extended-field definition has this id.
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_dimension",
                "id,number,name",
                new QFilter("id", "=", fieldId).toArray());
        if (dimField != null) {
            return new IntrField(dimField.getLong("id"),
                    null, "dim",
                    dimField.getString("number"),
                    dimField.getString("name"),
                    null);
        }
        return null;
    }


    /**
     * 获取自定义字段和维度的信息
     *
     * @param extModelId 模板ID
     * @param fieldId    字段ID
     * @Return IntrField
     */
    public static IntrField getTmpFieldInfoById(Long extModelId, Long fieldId) {

        // The buy and sell ids are answered before any query, so extModelId is ignored for them.
        if (IntrConstant.BUY_FIELD_ID.equals(fieldId)) {
            return IntrField.getBuyField();
        }
        if (IntrConstant.SELL_FIELD_ID.equals(fieldId)) {
            return IntrField.getSellField();
        }

        // 自定义字段
        QFBuilder extBuilder = new QFBuilder();
        // Both conditions are needed: the template id scopes the search, and the definition id
        // picks the field within that template.
        extBuilder.add("extmodelid", "=", extModelId);
        extBuilder.add("extfield.id", "=", fieldId);

        DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "id,extfield.id,extfield.number,extfield.name,sequence,isnecessary,uniquecheck",
                extBuilder.toArray());
        // This path uses the six-argument constructor and passes sequence, but not
        // extfield.datatype, which is not among the selected columns.
        if (extField != null) {
            return new IntrField(extField.getLong("extfield.id"),
                    extField.getLong("id"), "ext",
                    extField.getString("extfield.number"),
                    extField.getString("extfield.name"),
                    extField.getInt("sequence"));
        }
        // 维度字段
        QFBuilder dimBuilder = new QFBuilder();
        dimBuilder.add("extmodelid", "=", extModelId);
        dimBuilder.add("dimension.id", "=", fieldId);

        // Searched only when the template has no custom field with this definition id.
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
                "id,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                dimBuilder.toArray());
        if (dimField != null) {
            return new IntrField(dimField.getLong("dimension.id"),
                    dimField.getLong("id"), "dim",
                    dimField.getString("dimension.number"),
                    dimField.getString("dimension.name"),
                    dimField.getInt("sequence"));
        }
        // Null when the template uses this id in neither table.
        return null;
    }


    /**
     * 根据number 获取内部交易字段IntrField
     *
     * @param number 字段number
     */
    public static IntrField getTmpFieldByNum(Long extModelId, String number) {

        // One filter object is shared by both queries, so both lookups stay inside the same
        // template.
        QFilter modelQf = new QFilter("extmodelid", "=", extModelId);
        // 主表上的字段
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
                new QFilter[]{modelQf, new QFilter("extfield.number", "=", number)});
        if (extField != null) {
            return new IntrField(extField.getLong("extfield.id"),
                    extField.getLong("id"), "ext",
                    extField.getString("extfield.number"),
                    extField.getString("extfield.name"),
                    extField.getString("extfield.datatype"),
                    extField.getInt("sequence"));
        }

        // Matches on the dimension number and is only tried after no custom field of that number
        // was found.
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
                "id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                new QFilter[]{modelQf, new QFilter("dimension.number", "=", number)});
        if (dimField != null) {
            return new IntrField(dimField.getLong("dimension.id"),
                    dimField.getLong("id"), "dim",
                    dimField.getString("dimension.number"),
                    dimField.getString("dimension.name"),
                    DataTypeEnum.TXT.getOIndex(),
                    dimField.getInt("sequence"));
        }
        return null;
    }


    /**
     * Returns the enum values attached to an extended-field definition.
     */
    public static DynamicObjectCollection getEnumValuesByExtendFieldId(Long extendFieldId) {
        DynamicObjectCollection enumItems = new DynamicObjectCollection();
        String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_structofextend", selectFields,
                new QFilter[]{new QFilter("id", "=", extendFieldId)});
        // A zero enumitem.id is treated as having no enum. In that case, or when the field is
        // missing, the empty collection created above is returned instead of null.
        if (extField != null && extField.getLong("enumitem.id") != 0L) {
            enumItems = EnumItemServiceHelper.queryEnumValue(Sets.newHashSet(extField.getLong("enumitem.id")));
        }
        return enumItems;
    }


    /**
     * Reads custom-field rows by their bcm_extmodelfield ids and adds no dimension rows.
     */
    public static List<IntrField> getExtendFieldsByRefIds(Set<Long> extModelFieldIds) {
        List<IntrField> result = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extmodelfield",
                "id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
                new QFilter("id", "in", extModelFieldIds).toArray());

        // The query passes no sort order and the list is not re-sorted, so the entries follow the
        // order the query returns.
        for (DynamicObject extField : dynamicObjects) {
            result.add(new IntrField(extField.getLong("extfield.id"),
                    extField.getLong("id"), "ext",
                    extField.getString("extfield.number"),
                    extField.getString("extfield.name"),
                    extField.getString("extfield.datatype"),
                    extField.getInt("sequence")));
        }
        // Only rows found in the table are included, so ids with no matching row are simply
        // absent.
        return result;
    }
}
