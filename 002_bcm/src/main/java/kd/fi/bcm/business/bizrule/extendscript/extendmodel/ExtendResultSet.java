/*
 * Wraps one query result of an extension data model so that business-rule scripts can walk its
 * rows, read field values with optional field@value conditions, and stage writes for save to send
 * to storage. set and add record new values in updateValues, keyed by row pk id, and delete
 * records pk ids in deletePkIds. All three first require the model to be enabled, and they change
 * nothing unless the query runs in the current context and the row belongs to the context's
 * entity. save copies the staged values into each row's value list and checks unique-flagged
 * fields against every row of a widened re-query. It then writes all updated rows in one call and
 * finally deletes the staged ids.
 */
package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 拓展表结果集对象
 */
@KSObject
public class ExtendResultSet implements ScriptObject, Iterable<EDRow> {

    private static final Log LOG = LogFactory.getLog(ExtendResultSet.class);

    /**
     * When non-empty, toString prints each row through ExtendRow.toOnlyColSumSetNumber with this
     * number and the model number, instead of the row's own text.
     */
    private String ColSumSetNumber;
    /**
     * Supplies the field definitions (type, required and unique flags), the enable flag, the model
     * id and the numbers that save and the uniqueness re-query use.
     */
    private ExtendsModel extendsModel;

    /**
     * The query that produced the rows. Its dimension selections come first in each row's value
     * list and its extension selections after them, which is the layout save splits on. Its
     * outline supplies the computing context that isSameEntity reads.
     */
    private QueryCommand queryCommand;

    /**
     * Holds the rows and the column metadata. add writes new totals straight into row values, and
     * save writes staged values into them before sending.
     */
    private EDResultSet edResultSet;

    /**
     * Changes staged by set and add: the outer key is the row pk id, and the inner map goes from
     * field number to new value. save reads it, and nothing in this class clears it.
     */
    private Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);

    /**
     * Pk ids staged by delete. It is a list, so deleting the same row twice adds its id twice.
     */
    private List<Long> deletePkIds = new ArrayList<>();

    public String getColSumSetNumber() {
        return ColSumSetNumber;
    }

    public void setColSumSetNumber(String colSumSetNumber) {
        ColSumSetNumber = colSumSetNumber;
    }

    public Map<Long, Map<String, Object>> getUpdateValues() {
        return updateValues;
    }

    public void setUpdateValues(Map<Long, Map<String, Object>> updateValues) {
        this.updateValues = updateValues;
    }

    public ExtendsModel getExtendsModel() {
        return extendsModel;
    }

    public void setExtendsModel(ExtendsModel extendsModel) {
        this.extendsModel = extendsModel;
    }

    public QueryCommand getQueryCommand() {
        return queryCommand;
    }

    public void setQueryCommand(QueryCommand queryCommand) {
        this.queryCommand = queryCommand;
    }

    /**
     * Leaves every field null. Iteration, length, reads and save all use edResultSet, which only
     * the three-argument constructor assigns.
     */
    public ExtendResultSet() {

    }

    public ExtendResultSet(QueryCommand queryCommand, ExtendsModel extendsModel, EDResultSet edResultSet) {
        this.queryCommand = queryCommand;
        this.extendsModel = extendsModel;
        this.edResultSet = edResultSet;

    }

    public EDResultSet getEdResultSet() {
        return edResultSet;
    }

    /**
     * Returns a fresh iterator over the current rows array on each call.
     */
    @Override
    public Iterator<EDRow> iterator() {

        return Arrays.stream(edResultSet.getRows()).iterator();
    }

    /**
     * The first pass casts every row to ExtendRow and links it back to this set before any
     * callback runs, so a row of another EDRow type fails with ClassCastException before the
     * script sees anything. The callback then gets (row, index), with the index counting from 0.
     * Only a Boolean true return stops the loop: returning true at index 2 skips rows 3 onward,
     * while other returns, including false and null, continue.
     */
    @KSMethod
    public void forEach(ScriptFunction func) {
        Iterator<EDRow> iter = iterator();
        List<EDRow> rows = new ArrayList<>(10);
        while (iter.hasNext()) {
            ExtendRow next = (ExtendRow) iter.next();
            next.setExtendResultSet(this);
            rows.add(next);
        }
        int i = 0;
        Object returnV = null;

        for (EDRow row : rows) {
            returnV = func.call(new Object[]{row, i++});
            if (returnV instanceof Boolean) {
                if ((Boolean) returnV) {
                    break;
                }
            }
        }
    }

    /**
     * Lets scripts read rs.length as the row count; any other unknown property name falls through
     * to the default ScriptObject handling.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        String length = "length";
        if (length.equals(propertyName)) {
            return edResultSet.getRows().length;
        }
        return ScriptObject.super.__getUndefinedProperty(propertyName);
    }

    @Override
    public Object __getUndefinedElement(Object element) {
        return ScriptObject.super.__getUndefinedElement(element);
    }

    /**
     * Scripts call set(row, col, value). The steps run in a fixed order: the arguments are
     * checked, the model must be enabled, and the column must exist both in the result set and in
     * the model. A null for a required field is rejected, and the value is validated and possibly
     * converted. Unlike add, the row's own values stay as loaded until save, so get and gets still
     * return the old value. A second set on the same field overwrites the staged value.
     */
    public void set(Object... objects) {
        checkParams(objects);
        checkModelEnable();
        EDRow row = (EDRow) objects[0];
        String col = objects[1].toString();
        Object value = objects[2];

        FieldEntry entry = getFieldEntryByNum(col);
        // The required check runs before conversion. A null for an optional field skips
        // checkAndDealValue and is staged as null.
        if (entry.getIsNecessary() && value == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8", "fi-bcm-business", new Object[0]), col));
        }
        if (value != null) {
            value = checkAndDealValue(entry, col, value);
        }

        // Writes outside the running context or for another entity are dropped without an error.
        if (ScriptBuiltinExtHelper.checkIsSameContext(queryCommand) && isSameEntity(row)) {
            if (!updateValues.containsKey(row.getPkId())) {
                // The first change for a row creates its field map; later changes for that row
                // share it.
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(col, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(col, value);
            }
        }
    }

    /**
     * Adds value to a numeric extension field. The new total goes into both the staged map and the
     * row's value list, so later get, gets and add calls see it at once. Repeated adds chain: a
     * loaded 10, add 5 and then add 3 leaves 18 both staged and in the row. Validation mirrors
     * set, with the extra type restriction below.
     */
    public void add(Object... objects) {
        checkParams(objects);
        checkModelEnable();
        EDRow row = (EDRow) objects[0];
        String col = objects[1].toString();
        Object value = objects[2];

        FieldEntry entry = getFieldEntryByNum(col);
        if (entry.getIsNecessary() && value == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8", "fi-bcm-business", new Object[0]), col));
        }

        // Rejected cases are dimension fields, extension fields whose mapped storage column name
        // lacks "numext", and enum-typed fields. Only plain numeric-kind extension fields can be
        // accumulated.
        if (entry.getFieldType() != FieldTypeEnum.EXT_FIELD.getType()
                || !entry.getExtField().getMapped().contains("numext")
                || DataTypeEnum.ENUMTP.getOIndex().equals(entry.getExtField().getDataType())) {
            throw new BizRuleException(ResManager.loadKDString("累加计算，仅支持数据类型的字段，包括默认、货币、数值和比例", "ExtendResultSet_9", "fi-bcm-business", new Object[0]));
        }
        if (value != null) {
            value = checkAndDealValue(entry, col, value);
        }
        // As in set, only rows of the entity in the running context, queried through the same
        // context, are changed; other rows are left without an error.
        if (!ScriptBuiltinExtHelper.checkIsSameContext(queryCommand) || !isSameEntity(row)) {
            return;
        }
        // The base starts as the row's current value. A value already staged for this field (for
        // example, by an earlier set) replaces it as the base.
        Object src = row.getValue(row.getMetaData().getColIndex(col.trim()));
        Map<String, Object> fieldToValueMap;
        if (!updateValues.containsKey(row.getPkId())) {
            fieldToValueMap = new HashMap<>(1);
            updateValues.put(row.getPkId(), fieldToValueMap);
        } else {
            fieldToValueMap = updateValues.get(row.getPkId());
            if (fieldToValueMap.containsKey(col)) {
                src = fieldToValueMap.get(col);
            }
        }
        // With no base, the result is the addend itself as a BigDecimal, or null when the addend
        // is also null.
        if (src == null) {
            BigDecimal res = value == null ? null : new BigDecimal(value.toString());
            fieldToValueMap.put(col, res);
            row.getValues().set(row.getMetaData().getColIndex(col.trim()), res);
        } else {
            // A null addend leaves the base unchanged. Otherwise the base, loaded or staged by set as
            // any number or numeric text, is read as a decimal, e.g. 10 plus "2.5" gives 12.5.
            Object res = value == null ? src : new BigDecimal(src.toString()).add(new BigDecimal(value.toString()));
            fieldToValueMap.put(col, res);
            row.getValues().set(row.getMetaData().getColIndex(col.trim()), res);
        }
    }

    /**
     * Only stages the pk id. The row stays in the result set and stays readable until save deletes
     * it from storage.
     */
    public void delete(Object... objects) {
        if (objects.length != 1 && !(objects[0] instanceof EDRow)) {
            throw new BizRuleException("params missing");
        }
        checkModelEnable();
        EDRow row = (EDRow) objects[0];
        if (ScriptBuiltinExtHelper.checkIsSameContext(queryCommand) && isSameEntity(row)) {
            deletePkIds.add(row.getPkId());
        }
    }

    /**
     * Builds one SaveCommand from the model numbers and the query's selections, fixed dimensions
     * and parent org, so the saved columns line up with the row layout. Updates are sent only when
     * something is staged. Deletions run afterwards, with the same command giving the target
     * model. Neither staged collection is cleared here, so a second save sends the same changes
     * again.
     */
    @KSMethod
    public void save() {
        SaveCommand edSaveComInfo = new SaveCommand(extendsModel.getModelShowNumber(),
                extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        String[] extSelects = queryCommand.getExtselects();
        String[] dimSelects = queryCommand.getDimselects();
        edSaveComInfo.setCols(extSelects);
        edSaveComInfo.setDims(dimSelects);
        edSaveComInfo.setFixDim(queryCommand.getFixDims());
        edSaveComInfo.setParentOrg(queryCommand.getParentOrg());
        if (updateValues.size() > 0) {
            // The unique field set and the key-to-pk map of stored rows are built once per save,
            // not once per row.
            HashSet<String> uniqueFieldSet = getUniqueFieldSet();
            Map<String, Long> uniqueValues = getUniqueValue(uniqueFieldSet);
            for (Map.Entry<Long, Map<String, Object>> entry : updateValues.entrySet()) {
                Long pkId = entry.getKey();
                Map<String, Object> updateMap = entry.getValue();
                // Each staged pk id is matched by scanning all rows, so the cost is the number of
                // staged rows times the number of result rows.
                for (EDRow row : edResultSet.getRows()) {
                    if (row.getPkId() == pkId) {
                        List<Object> values = row.getValues();
                        // Uniqueness is checked before the staged values are copied in, using
                        // staged values over loaded ones to form the key the row will have after
                        // saving.
                        String uniqueStr = checkUniqueAndReturnStr(uniqueFieldSet, uniqueValues, updateMap, row);
                        for (Map.Entry<String, Object> updateEntry : updateMap.entrySet()) {
                            String colName = updateEntry.getKey();
                            Object newValue = updateEntry.getValue();
                            int colIndex = edResultSet.getMetaData().getColIndex(colName);
                            values.set(colIndex, newValue);
                            // Records the key under this pk id, so a later row in the same save
                            // that builds the same key fails the check. Repeating it per field
                            // rewrites the same entry.
                            updateUniqueValue(pkId, uniqueStr, uniqueValues);
                        }
                        // The first dimSelects.length values are dimension member numbers, and the
                        // rest are extension values. With 2 dimensions and 3 columns, indices 0-1
                        // go to dims and 2-4 go to ext. toArray(new String[0]) needs every
                        // dimension value to be a String, or it throws ArrayStoreException.
                        List<Object> dimValues = values.subList(0, dimSelects.length);
                        List<Object> extValues = values.subList(dimSelects.length, values.size());
                        edSaveComInfo.putUpdateValues(pkId, extValues.toArray(), dimValues.toArray(new String[0]));
                    }
                }
            }
            // All updated rows go to storage in this single call.
            ExtDataServiceHelper.saveData(edSaveComInfo);
        }

        if (!deletePkIds.isEmpty()) {
            ExtendService.deleteDataBySaveInfo(deletePkIds, edSaveComInfo);
        }
    }

    /**
     * Joins the row's unique-field values in metadata column order with "|", writing nulls as
     * empty text. For example, entity E1, audit trail A1 and code X give "E1|A1|X" when the
     * columns appear in that order. The check fails only when the key already belongs to a
     * different pk id, so a row that keeps its own key passes.
     */
    private String checkUniqueAndReturnStr(HashSet<String> uniqueFieldSet, Map<String, Long> uniqueValue, Map<String, Object> updateMap, EDRow row) {
        StringJoiner sj = new StringJoiner("|");
        for (EDColumn col : row.getMetaData().getColMetaDatas()) {
            if (uniqueFieldSet.contains(col.getMdName())) {
                if (updateMap.containsKey(col.getMdName())) {
                    // A staged null counts as empty, as a loaded one does.
                    sj.add(Objects.toString(updateMap.get(col.getMdName()), ""));
                } else {
                    Object value = row.getValue(col.getColIndex());
                    sj.add(value == null ? "" : String.valueOf(value));
                }
            }
        }
        if (uniqueValue.containsKey(sj.toString()) && uniqueValue.get(sj.toString()) != row.getPkId()) {
            LOG.info("unique check fail, pkId is ", uniqueValue.get(sj.toString()));
            throw new BizRuleException(ResManager.loadKDString("唯一性校验不通过，数据存在重复记录！", "ExtendResultSet_16", "fi-bcm-business", new Object[0]));
        }
        return sj.toString();
    }

    /**
     * Collects the numbers of fields flagged for unique checks. When any exist, the entity and
     * audit-trail dimension numbers are added, so a duplicate means the same flagged values within
     * the same entity and audit trail. The set stays empty when no field is flagged.
     */
    private HashSet<String> getUniqueFieldSet() {
        HashSet<String> uniqueFieldSet = new HashSet<>(10);
        List<FieldEntry> fieldEntrys = extendsModel.getFieldEntry();
        for (FieldEntry field : fieldEntrys) {
            if (field.getUniqueCheck()) {
                uniqueFieldSet.add(field.getNumber());
            }
        }
        if (!uniqueFieldSet.isEmpty()) {
            uniqueFieldSet.add(DimTypesEnum.ENTITY.getNumber());
            uniqueFieldSet.add(DimTypesEnum.AUDITTRIAL.getNumber());
        }
        return uniqueFieldSet;
    }

    /**
     * Copies every property of the script's query into a fresh command for the same model, then
     * replaces only the custom filter with the always-true condition 1 = 1. That way rows hidden
     * by the script's own custom filter are still checked, while the other query settings still
     * apply. It maps each stored row's key to its pk id; when two stored rows share a key, the
     * later one wins.
     */
    private Map<String, Long> getUniqueValue(Set<String> uniqueFieldSet) {

        if (uniqueFieldSet.isEmpty()) {
            return new HashMap<>(16);
        }
        QueryCommand queryCommand4All = new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        try {
            // BeanUtils.copyProperties takes the destination first; any failure is logged and
            // reported as a uniqueness-check error.
            BeanUtils.copyProperties(queryCommand4All, queryCommand);
        } catch (Exception e) {
            LOG.error("bizRule getUniqueValue fail:", e);
            throw new BizRuleException(ResManager.loadKDString("校验唯一性失败，请检查日志。", "ExtendResultSet_17", "fi-bcm-business", new Object[0]));
        }
        queryCommand4All.setCustomFilter(new QFilter("1", "=", 1));
        EDResultSet resultSet = ExtDataServiceHelper.queryData(queryCommand4All);
        HashMap<String, Long> uniqueValue = new HashMap<>(edResultSet.getRows().length);
        for (EDRow row : resultSet.getRows()) {
            row.getValues();
            StringJoiner sj = new StringJoiner("|");
            for (EDColumn col : row.getMetaData().getColMetaDatas()) {
                if (uniqueFieldSet.contains(col.getMdName())) {
                    Object value = row.getValue(col.getColIndex());
                    sj.add(value == null ? "" : String.valueOf(value));
                }
            }
            uniqueValue.put(sj.toString(), row.getPkId());
        }

        return uniqueValue;
    }

    private void updateUniqueValue(Long pkId, String uniqueStr, Map<String, Long> uniqueValues) {
        uniqueValues.put(uniqueStr, pkId);
    }

    /**
     * Prints one line per row, with newlines between rows but not after the last, or "[]" when
     * there are no rows. A non-empty ColSumSetNumber requires every row to be an ExtendRow.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        EDRow[] rows = getEdResultSet().getRows();
        if (rows.length > 0) {
            for (EDRow extendRow : rows) {
                if (StringUtils.isNotEmpty(ColSumSetNumber)) {
                    sb.append(((ExtendRow) extendRow).toOnlyColSumSetNumber(ColSumSetNumber, MemberReader.findModelNumberById(extendsModel.getModelId())));
                } else {
                    sb.append(extendRow.toString());
                }
                if (count < rows.length - 1) {
                    sb.append("\n");
                }
                count++;
            }
        } else {
            sb.append("[]");
        }
        return sb.toString();
    }

    /**
     * 对当前结果集的指定字段求和
     *
     * @param colCode 字段编号
     */
    @KSMethod
    public ExtendResultSet getColSumSet(String colCode, XDMScopeInfo xdmScope) {
        // Both checks return an empty string when they pass, and any message is thrown as is.
        String msg1 = checkColCode(colCode);
        if (!StringUtils.isEmpty(msg1)) {
            throw new BizRuleException(msg1);
        }
        String msg2 = checkScope(xdmScope);
        if (!StringUtils.isEmpty(msg2)) {
            throw new BizRuleException(msg2);
        }

        QFilter qFilter = null;
        // The sum is limited to the pk ids of the rows currently held. When there are no rows, the
        // filter stays null and the helper gets no id restriction.
        List<Long> ids = Stream.of(getEdResultSet().getRows()).map(r -> {
            return r.getPkId();
        }).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(ids)) {
            qFilter = new QFilter("id", "in", ids);
        }
        return ScriptBuiltinExtHelper.getColSumSetResult(queryCommand.getOutline(), colCode, xdmScope, getExtendsModel(), qFilter);
    }

    /**
     * Reports a missing sum field for calls that pass only a scope.
     */
    @KSMethod
    public ExtendResultSet getColSumSet(XDMScopeInfo xdmScope) {
        throw new BizRuleException(ResManager.loadKDString("getColSumSet缺失求和字段参数", "ExtendResultSet_7", "fi-bcm-business", new Object[0]));

    }

    /**
     * 校验范围对象拓展数据集是否一致
     */
    private String checkScope(XDMScopeInfo xdmScope) {
        // A null scope passes. Otherwise the scope's extension model number must equal this
        // model's number.
        String msg = "";
        if (xdmScope != null && !getExtendsModel().getNumber().equals(xdmScope.getExtendsmodelNumber())) {
            msg = String.format(ResManager.loadKDString("getColSumSet中范围条件参数与拓展数据集%s的来源数据模型不一致", "ExtendResultSet_6", "fi-bcm-business", new Object[0]), getExtendsModel().getNumber());
        }
        return msg;
    }

    /**
     * 校验字段参数
     */
    private String checkColCode(String colCode) {
        // Returns an empty message when the trimmed code names an extension field of the model
        // whose mapped column contains "numext". Otherwise it reports an empty code, an unknown
        // field or a non-numeric field, checked in that order.
        String msg = "";
        if (StringUtils.isEmpty(colCode)) {
            msg = ResManager.loadKDString("getColSumSet方法必须指定空字段编码", "ExtendResultSet_3", "fi-bcm-business", new Object[0]);
        } else {
            List<ExtFieldEntry> extFieldEntry = getExtendsModel().getExtFieldEntry();
            Optional<ExtFieldEntry> first = extFieldEntry.stream().filter(e -> e.getExtField().getNumber().equals(colCode.trim())).findFirst();
            if (!first.isPresent()) {
                msg = String.format(ResManager.loadKDString("%1$s拓展数据集不包含%2$s字段", "ExtendResultSet_4", "fi-bcm-business", new Object[0]), getExtendsModel().getNumber(), colCode);
            } else {
                Optional<ExtFieldEntry> second = extFieldEntry.stream().filter(e -> e.getExtField().getNumber().equals(colCode.trim()) && e.getExtField().getMapped().contains("numext")).findFirst();
                if (!second.isPresent()) {
                    msg = ResManager.loadKDString("getColSumSet求和字段的数据类型必须是默认、货币、数值或比例", "ExtendResultSet_5", "fi-bcm-business", new Object[0]);
                }
            }
        }
        return msg;
    }

    /**
     * Needs at least three arguments, with an EDRow first and a String column name second; the
     * value may be anything, and extra arguments are ignored.
     */
    private void checkParams(Object... objects) {
        if (objects.length < 3) {
            throw new BizRuleException("params missing");
        }
        Object row = objects[0];
        Object col = objects[1];
        if (!(row instanceof EDRow) || !(col instanceof String)) {
            throw new BizRuleException("param error");
        }

    }

    /**
     * The trimmed name must be both a selected column of this result set and a field of the model;
     * both failures give the same message.
     */
    private FieldEntry getFieldEntryByNum(String colNum) {
        if (edResultSet.getMetaData().getColIndex(colNum.trim()) == -1) {
            throw new BizRuleException("colName is not existed");
        }
        FieldEntry entry = extendsModel.getFieldEntryByNumber(colNum.trim());
        if (entry == null) {
            throw new BizRuleException("colName is not existed");
        }
        return entry;
    }

    /**
     * Validates a value by field kind and returns it, possibly converted. Extension enum fields
     * are checked against the model's enum values. Text fields need a String. Date fields take a
     * Date or a date string, and the string is turned into a Date. Every other extension type
     * needs a Number or numeric text, which is returned unchanged. Dimension fields need a String
     * member number that exists in the field's dimension of this model.
     */
    private Object checkAndDealValue(FieldEntry entry, String col, Object value) {
        if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
            ExtField extField = entry.getExtField();
            String dataType = extField.getDataType();
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                // An enum field with enum item id 0 skips all checks, and the value passes
                // unchanged.
                if (extField.getEnumItemId() != 0) {
                    Object finalValue = value;
                    // Both lookups are cached per thread: the enum item by its id, and the value
                    // list by query model number and enum item id, so repeated set calls in one
                    // thread query the database once.
                    DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                    // 准备枚举值缓存
                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendsModel.getModelId()));
                    DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + queryCommand.getModelNum() + "|" + extField.getEnumItemId(), () ->
                            QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));

                    List<String> enumValues = dyos.stream()
                            .map(str -> str.getString("enumvalue"))
                            .collect(Collectors.toList());
                    // For datatype codes 1, 5 and 2, matching is numeric, so "3.0" matches a
                    // listed "3". A zero value passes the filter on the first element, so it is
                    // accepted whenever the list is non-empty. The accepted value is returned as a
                    // BigDecimal.
                    if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                        Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0 || new BigDecimal(finalValue.toString()).equals(BigDecimal.ZERO)).findFirst();
                        if (!first.isPresent()) {
                            throw new BizRuleException(
                                    String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), value, col));
                        }
                        value = new BigDecimal(value.toString());
                    } else if (object.getString("datatype").equals("4")) {
                        try {
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        throw new BizRuleException(
                                                String.format(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]), DateTimeUtils.formatDate((Date) finalValue), col));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(
                                            String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), DateTimeUtils.formatDate((Date) finalValue), col));
                                }
                            } else if (value instanceof String) {
                                Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr((String) value, String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), finalValue, col));
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(
                                            String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), DateTimeUtils.formatDate(tempDate), col));
                                }
                                value = tempDate;
                            } else {
                                throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                            }
                        } catch (ParseException e) {
                            throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                        }

                    } else {
                        // Any other enum datatype matches by exact text. Blank text is accepted
                        // even when it is not listed, and the value is returned unchanged.
                        if (!enumValues.contains(value.toString())) {
                            if (value.toString().trim().length() > 0)
                                throw new BizRuleException(
                                        String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), value, col));
                        }
                    }
                }
            } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                if (!(value instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                }
            } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                if (value instanceof String) {
                    try {
                        Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr((String) value, ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                        value = tempDate;
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                    }
                } else {
                    if (!(value instanceof Date)) {
                        throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                    }
                }
            } else {
                // Numeric text passes but stays text here; add and BigDecimal parsing in other
                // steps handle the conversion.
                if (!(value instanceof Number) && !NumberUtil.isNumberable(value)) {
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                }
            }
        } else {
            if (!(value instanceof String)) {
                throw new BizRuleException(ResManager.loadKDString("无效的成员编码。", "ExtendResultSet_15", "fi-bcm-business", new Object[0]));
            } else {
                Dimension dimension = entry.getDimension();
                // The member is looked up by the model number derived from the model id, the
                // field's dimension number and the value text.
                IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(extendsModel.getModelId()), dimension.getNumber(), value.toString());
                if (treeNode == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(ResManager.loadKDString("无效的成员编码。", "ExtendResultSet_15", "fi-bcm-business", new Object[0]));
                }
            }
        }
        return value;
    }

    /**
     * 获取唯一字段值
     */
    @KSMethod
    public Object get(Object[] args) {
        // Accepts one or two String arguments: a field number, and optionally conditions such as
        // "ent@E1,acc@A1". It returns the one matching value, or null when no row matches. Matches
        // are not deduplicated, so two matching rows fail as not unique even when their values are
        // equal.
        if (args.length > 2) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"get", 2});
        } else if (args[0] instanceof String && (args.length != 2 || args[1] instanceof String)) {
            FieldEntry entry = extendsModel.getFieldEntryByNumber(args[0].toString().trim());

            if (entry == null) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，指定了无效的取值字段编码%3$s", "ExtendResultSet_11", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), "get", args[0].toString().trim()));
            }
            Map<String, String> filterMap = new HashMap<>();
            if (args.length == 2) {
                filterMap = getFilterMap(args[1].toString().trim(), "get");
            }
            Object[] filterColValues = getFilterColValues(args[0].toString().trim(), filterMap, false);
            if (filterColValues.length > 1) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法获取的值不唯一", "ExtendResultSet_14", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), "get"));
            }
            return filterColValues.length == 0 ? null : filterColValues[0];
        } else {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
    }

    /**
     * Reports the missing target field for scripts that call get with no arguments.
     */
    public Object get() {
        throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法缺失目标字段参数", "ExtendResultSet_10", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), "get"));
    }

    private Map<String, String> getFilterMap(String colStr, String method) {
        Map<String, String> map = new HashMap<>();
        Map<String, String> shortNumMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(extendsModel.getModelId()));
        String[] splits = colStr.split(",");
        for (String split : splits) {
            String col = split.trim();
            String[] vals = col.split("[.@]");
            if (vals.length != 2) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，条件字段组合无效，要求字段编码与内容直接用\"@\"符号链接，且字段与字段之间用英文逗号\",\"分隔", "ExtendResultSet_13", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), method));
            }
            String newFieldNum = shortNumMap.getOrDefault(vals[0].trim(), vals[0].trim());
            FieldEntry entry = extendsModel.getFieldEntryByNumber(newFieldNum);
            if (entry == null) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，指定了无效的条件字段编码%3$s", "ExtendResultSet_12", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), method, newFieldNum));
            }
            map.put(newFieldNum, vals[1].trim());
        }
        return map;
    }

    /**
     * Scans rows in order and keeps a row only when every condition passes, so an empty map keeps
     * all rows. How a condition compares depends on the row value's type: String by exact text,
     * Date by same day after parsing the condition, BigDecimal numerically (so "1.50" matches
     * 1.5).
     */
    private Object[] getFilterColValues(String fieldNumber, Map<String, String> filterMap, boolean deduplicated) {
        EDResultSetMetaData metaData = getEdResultSet().getMetaData();
        List<Object> res = new ArrayList<>();
        EDRow[] rows = getEdResultSet().getRows();
        for (EDRow row : rows) {
            Object value = row.getValue(metaData.getColIndex(fieldNumber));
            boolean filterFlag = true;
            for (Map.Entry<String, String> entry : filterMap.entrySet()) {
                int colIndex = metaData.getColIndex(entry.getKey());
                Object colValue = row.getValue(colIndex);
                if (colValue instanceof String) {
                    if (!colValue.toString().equals(entry.getValue())) {
                        filterFlag = false;
                        break;
                    }
                } else if (colValue instanceof Date) {
                    try {
                        Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr(entry.getValue(), ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                        if (!DateUtils.isSameDay(tempDate, (Date) colValue)) {
                            filterFlag = false;
                            break;
                        }
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business", new Object[0]));
                    }
                } else if (colValue instanceof BigDecimal) {
                    if (new BigDecimal(entry.getValue()).compareTo((BigDecimal) colValue) != 0) {
                        filterFlag = false;
                        break;
                    }

                } else {
                    // Any other column type compares by its text, so an integer 5 equals "5"; an
                    // empty value matches no condition.
                    if (!Objects.equals(Objects.toString(colValue, null), entry.getValue())) {
                        filterFlag = false;
                        break;
                    }
                }
            }

            // With deduplication on, BigDecimal values count as equal by compareTo, Date values
            // count as equal on the same day, and others use equals. The first match is always
            // kept.
            if (filterFlag) {
                if (deduplicated && res.size() > 0) {
                    if (value instanceof BigDecimal) {
                        Optional<Object> optional = res.stream().filter(re -> ((BigDecimal) value).compareTo((BigDecimal) re) == 0).findFirst();
                        if (!optional.isPresent()) {
                            res.add(value);
                        }
                    } else if (value instanceof Date) {
                        Optional<Object> optional = res.stream().filter(re -> re instanceof Date && DateUtils.isSameDay((Date) value, (Date) re)).findFirst();
                        if (!optional.isPresent()) {
                            res.add(value);
                        }
                    } else {
                        if (!res.contains(value)) {
                            res.add(value);
                        }
                    }
                } else {
                    res.add(value);
                }
            }
        }
        return res.stream().toArray();
    }

    /**
     * 根据字段编码和过滤条件获取数组值
     */
    @KSMethod
    public Object[] gets(Object[] args) {
        // Accepted forms are (field), (field, conditions), (field, flag) and (field, conditions,
        // flag). A second argument is read as the deduplicate flag when it is a Boolean or exactly
        // "true" or "false"; otherwise it is read as conditions. The result may be empty, and its
        // order follows the rows.
        Map<String, String> filterMap = new HashMap<>();
        boolean deduplicated = false;
        if (args.length == 1) {
            if (!(args[0] instanceof String)) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
        } else if (args.length == 2) {
            if (!(args[0] instanceof String)) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            if (args[1] instanceof Boolean || (args[1] instanceof String && ("false".equals(args[1].toString()) || "true".equals(args[1].toString())))) {
                deduplicated = Boolean.parseBoolean(args[1].toString());
            } else {
                filterMap = getFilterMap(args[1].toString().trim(), "gets");
            }
        } else if (args.length == 3) {
            if (!(args[0] instanceof String) || !(args[1] instanceof String) || !(args[2] instanceof Boolean) && !(args[2] instanceof String) && !"false".equals(args[2].toString()) && !"true".equals(args[2].toString())) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            filterMap = getFilterMap(args[1].toString().trim(), "gets");
            deduplicated = Boolean.parseBoolean(args[2].toString());
        } else {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"get", 3});
        }
        FieldEntry entry = extendsModel.getFieldEntryByNumber(args[0].toString().trim());

        if (entry == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，指定了无效的取值字段编码%3$s", "ExtendResultSet_11", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), "gets", args[0].toString().trim()));
        }

        return getFilterColValues(args[0].toString().trim(), filterMap, deduplicated);
    }

    /**
     * Reports the missing target field for scripts that call gets with no arguments.
     */
    @KSMethod
    public Object[] gets() {
        throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法缺失目标字段参数", "ExtendResultSet_10", "fi-bcm-business", new Object[0]), extendsModel.getNumber(), "gets"));
    }

    /**
     * Only an enable value of exactly "1" allows writes; set, add and delete call this, but save
     * does not.
     */
    private void checkModelEnable() {
        if (!(extendsModel.getEnable().equals("1"))) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s拓展数据模型已禁用，无法写入数据。", "ExtendResultSet_0", "fi-bcm-business", new Object[0]), extendsModel.getNumber()));
        }
    }

    /**
     * Takes the entity scope value from the computing context. When it contains "_", only the
     * piece after the first underscore is used, for example "X_E1" becomes "E1", and "A_B_C"
     * becomes "B". That piece is compared with the row's original entity value, which staged
     * changes do not affect.
     */
    private boolean isSameEntity(EDRow row) {
        String ctxEntity = (String) ((Pair) queryCommand.getOutline().getComputingContext().getScopeItems().get(SysDimensionEnum.Entity.getNumber())).p2;
        if (ctxEntity.contains("_")) {
            ctxEntity = ctxEntity.split("_")[1];
        }
        return ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM));
    }
}
