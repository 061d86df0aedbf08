package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.LambdaParser;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;

import org.apache.commons.lang3.time.DateUtils;

/**
 * What business rules and formulas do with extension data (bcm_extendsmodel): sums of a field
 * over a scope, and the checks of values and contexts a rule's changes need.
 */
public class ScriptBuiltinExtHelper {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"};

    /** The conditions of when(...). */
    private static final List<String> WHEN_CONDITIONS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like");

    private ScriptBuiltinExtHelper() {
    }

    /** A date written as text; the message is raised when the text is no date. */
    public static Date getDateByDateStr(String value, String errorMsg) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            throw new BizRuleException(errorMsg);
        }
        try {
            return DateUtils.parseDateStrictly(value.trim(), DATE_PATTERNS);
        } catch (ParseException e) {
            throw new BizRuleException(errorMsg);
        }
    }

    /**
     * The query reads the entity, scenario, year and period the running rule is in: each of them
     * the query limits is limited to the context's member.
     */
    public static boolean checkIsSameContext(QueryCommand queryCommand) {
        IOutline outline = queryCommand.getOutline();
        if (outline == null || outline.getComputingContext() == null) {
            return false;
        }
        Map<String, Pair<Long, String>> scope = outline.getComputingContext().getScopeItems();
        for (Map.Entry<String, String[]> filter : queryCommand.getDimFilter().entrySet()) {
            Pair<Long, String> ctx = scope.get(filter.getKey());
            if (ctx == null) {
                continue;
            }
            String[] members = filter.getValue();
            String ctxMember = ctx.p2;
            if (ctxMember != null && DimTypesEnum.ENTITY.getNumber().equals(filter.getKey()) && ctxMember.contains("_")) {
                ctxMember = ctxMember.substring(ctxMember.indexOf('_') + 1);
            }
            if (members == null || members.length != 1 || !Objects.equals(ctxMember, members[0])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The sum of a numeric field of an extension model over the context members ({@code params},
     * dimension to (id, number)), the member scopes ({@code dimScope}, dimension to a JSON list of
     * {number, scope}) and the field conditions ({@code extScope}, "field@@method@@values").
     */
    public static Object getColSum(String modelNum, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params,
            Map<String, String> dimScope, List<String> extScope) {
        ExtendsModel model = findExtendsModel(modelNum, dataModel);
        QueryCommand qc = new QueryCommand(model.getModelShowNumber(), model.getExtendsGroupNumber(), model.getNumber());
        List<String> dims = new ArrayList<>(8);
        model.getDimFieldEntry().forEach(f -> dims.add(f.getNumber()));
        qc.setDimselects(dims.toArray(new String[0]));
        Set<String> cols = new LinkedHashSet<>(4);
        cols.add(fieldNumber);
        List<String[]> conditions = new ArrayList<>(4);
        if (extScope != null) {
            for (String ext : extScope) {
                String[] parts = ext.split("@@", -1);
                if (parts.length == 3) {
                    conditions.add(parts);
                    cols.add(parts[0]);
                }
            }
        }
        qc.setExtselects(cols.toArray(new String[0]));
        if (params != null) {
            params.forEach((dim, member) -> {
                if (dims.contains(dim) && member != null && member.p2 != null) {
                    qc.addDimFilter(dim, member.p2);
                }
            });
        }
        if (dimScope != null) {
            dimScope.forEach((dim, json) -> {
                if (dims.contains(dim)) {
                    qc.addDimFilter(dim, scopeMembers(modelNum, dim, json).toArray(new String[0]));
                }
            });
        }
        EDResultSet rs = ExtDataServiceHelper.queryData(qc);
        BigDecimal sum = BigDecimal.ZERO;
        for (EDRow row : rs.getRows()) {
            if (!matches(row, conditions)) {
                continue;
            }
            BigDecimal value = row.getBigDecimal(fieldNumber);
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }

    /**
     * A result set of the extension model holding, per combination of its dimension members in the
     * scope (and among the rows of {@code idFilter}), the sum of one field.
     */
    public static ExtendResultSet getColSumSetResult(IOutline outline, String colCode, XDMScopeInfo xdmScope, ExtendsModel model,
            QFilter idFilter) {
        QueryCommand qc = new QueryCommand(model.getModelShowNumber(), model.getExtendsGroupNumber(), model.getNumber());
        qc.setOutline(outline);
        List<String> dims = new ArrayList<>(8);
        for (FieldEntry f : model.getDimFieldEntry()) {
            dims.add(f.getNumber());
        }
        qc.setDimselects(dims.toArray(new String[0]));
        qc.setExtselects(new String[] {colCode});
        if (xdmScope != null && xdmScope.getXdmFilters() != null) {
            for (XDMDimensionFilterItem item : xdmScope.getXdmFilters()) {
                String[] values = item.getValues().stream().map(String::valueOf).toArray(String[]::new);
                if (dims.contains(item.getName())) {
                    qc.addDimFilter(item.getName(), values);
                } else {
                    qc.addFilter(item.getName(), (Object[]) values);
                }
            }
        }
        if (idFilter != null) {
            qc.setCustomFilter(idFilter);
        }
        EDResultSet rs = ExtDataServiceHelper.queryData(qc);
        Map<List<Object>, BigDecimal> sums = new LinkedHashMap<>(16);
        int sumIndex = rs.getMetaData().getColIndex(colCode);
        for (EDRow row : rs.getRows()) {
            List<Object> key = new ArrayList<>(row.getValues().subList(0, dims.size()));
            Object value = row.getValue(sumIndex);
            BigDecimal amount = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            sums.merge(key, amount, BigDecimal::add);
        }
        List<EDRow> rows = new ArrayList<>(sums.size());
        sums.forEach((key, sum) -> {
            ExtendRow row = new ExtendRow(rs.getMetaData());
            key.forEach(row::addValue);
            row.addValue(sum);
            rows.add(row);
        });
        rs.setRows(rows.toArray(new EDRow[0]));
        ExtendResultSet set = new ExtendResultSet(qc, model, rs);
        set.setColSumSetNumber(colCode);
        return set;
    }

    // ------------------------------------------------------------------ data models in rule scripts
    // XDM.<model>.getColValue(...), insertRow(...) and the like: the script engine calls these by
    // name. They read and write the rows of the data model in the rule's context (entity,
    // scenario, year, period, currency, process and a given audit trail).

    /** The extension fields of a data model (extfield.id, extfield.number), in their sequence. */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        return QueryServiceHelper.query("bcm_extmodelfield", "extfield.id,extfield.number,sequence",
                new QFilter[] {new QFilter("extmodelid", "=", extmodel.getLong("id"))}, "sequence");
    }

    /** The numbers of the extension fields of a data model joined by ",", in their sequence. */
    public static String getExtModelAllFieldNumStr(Long datamodelId) {
        StringJoiner numbers = new StringJoiner(",");
        for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,sequence",
                new QFilter[] {new QFilter("extmodelid", "=", datamodelId)}, "sequence")) {
            numbers.add(f.getString("extfield.number"));
        }
        return numbers.toString();
    }

    /** The values of a field in the rows of the context within the scope, row by row. */
    public static Object[] getColValue(IOutline outline, Long id, String number, String datamodelNum, XDMScopeInfo xdmScope) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        List<Object> values = new ArrayList<>(16);
        for (EDRow row : contextRows(outline, model, xdmScope).getRows()) {
            values.add(row.getOriginalValue(number));
        }
        return values.toArray();
    }

    /** The sum of a numeric field over the rows of the context within the scope. */
    public static BigDecimal getColSum(IOutline outline, String number, String datamodelNum, XDMScopeInfo xdmScope) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        BigDecimal sum = BigDecimal.ZERO;
        for (EDRow row : contextRows(outline, model, xdmScope).getRows()) {
            BigDecimal value = row.getBigDecimal(number);
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }

    /** The sums of a field per combination of the model's dimensions, over the rows of the context within the scope. */
    public static ExtendResultSet getColSumSet(IOutline outline, String number, String datamodelNum, XDMScopeInfo xdmScope) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        List<Long> ids = new ArrayList<>(16);
        for (EDRow row : contextRows(outline, model, xdmScope).getRows()) {
            ids.add(row.getPkId());
        }
        return getColSumSetResult(outline, number, null, model, new QFilter("id", "in", ids));
    }

    /**
     * The rows of a data model in the context as a set a script reads and changes:
     * getXDMSet("model", scope...), getXDMSet(XDM.model, scope...) or getXDMSet(XDM.model.XDMScope(...)).
     */
    public static ExtendResultSet getXDMSet(Object[] args, Integer argsNum, IOutline outline) {
        String datamodelNum = null;
        List<Object> scopes = new ArrayList<>(argsNum);
        for (Object arg : args) {
            if (arg instanceof ScriptAllMemberExtDimensionNode) {
                datamodelNum = ((ScriptAllMemberExtDimensionNode) arg).getDatamodelNum();
            } else if (arg instanceof CharSequence && datamodelNum == null) {
                datamodelNum = arg.toString().trim();
            } else {
                if (arg instanceof XDMScopeInfo && datamodelNum == null) {
                    datamodelNum = ((XDMScopeInfo) arg).getExtendsmodelNumber();
                }
                scopes.add(arg);
            }
        }
        if (datamodelNum == null || datamodelNum.isEmpty()) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数必需指定拓展数据模型编码或拓展数据模型字段范围参数。",
                    "ScriptBuiltinExtHelper_0", "fi-bcm-business", new Object[0]));
        }
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        XDMScopeInfo scope = XDMScopeInfo.create(scopes.toArray());
        QueryCommand qc = contextQuery(outline, model);
        EDResultSet rs = queryRows(qc, scope);
        List<EDRow> rows = new ArrayList<>(rs.getRows().length);
        for (EDRow row : rs.getRows()) {
            ExtendRow extendRow = new ExtendRow(rs.getMetaData());
            row.getValues().forEach(extendRow::addValue);
            extendRow.setPkId(row.getPkId());
            rows.add(extendRow);
        }
        rs.setRows(rows.toArray(new EDRow[0]));
        return new ExtendResultSet(qc, model, rs);
    }

    /** Sets a field to the value in every row of the context within the scope, and saves them. */
    public static void setColValue(IOutline outline, Map<String, ?> fieldNodes, String datamodelNum, Object value, String number,
            XDMScopeInfo xdmScope) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        FieldEntry entry = model.getFieldEntryByNumber(number.trim());
        if (entry == null || !fieldNodes.containsKey(number.trim())) {
            throw notOfModel(number, datamodelNum);
        }
        Object stored = toStored(entry, value);
        QueryCommand qc = contextQuery(outline, model);
        EDResultSet rs = queryRows(qc, xdmScope);
        SaveCommand save = newSaveCommand(model, qc);
        int dimCount = qc.getDimselects().length;
        int index = rs.getMetaData().getColIndex(number.trim());
        for (EDRow row : rs.getRows()) {
            List<Object> values = new ArrayList<>(row.getValues());
            values.set(index, stored);
            save.putUpdateValues(row.getPkId(), values.subList(dimCount, values.size()).toArray(),
                    values.subList(0, dimCount).stream().map(v -> v == null ? null : v.toString()).toArray(String[]::new));
        }
        if (!save.getUpdateValues().isEmpty()) {
            ExtDataServiceHelper.saveData(save);
        }
    }

    /**
     * Adds rows to the pending save command of a data model (a new one when there is none) and
     * returns it: the values of a row follow the fields named in {@code colNumbers} ("AuditTrail",
     * dimensions and extension fields); a value array of arrays holds several rows.
     */
    public static SaveCommand insertRow(IOutline outline, String datamodelNum, Object saveCommand, String colNumbers, Object[] values) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        SaveCommand save = saveCommand instanceof SaveCommand ? (SaveCommand) saveCommand : newSaveCommand(model, contextQuery(outline, model));
        String[] cols = colNumbers.split(",");
        if (values.length > 0 && values[0] instanceof Object[]) {
            for (Object row : values) {
                addRow(save, model, outline, cols, (Object[]) row);
            }
        } else {
            addRow(save, model, outline, cols, values);
        }
        return save;
    }

    /**
     * Inserts {@code count} rows at once and saves them: {@code values} holds one array per row, or
     * the values of all rows one after the other.
     */
    public static void batchInsertRows(IOutline outline, String datamodelNum, Long datamodelId, Long extGroupId, String colNumbers,
            Object[] values, Integer count) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        SaveCommand save = newSaveCommand(model, contextQuery(outline, model));
        String[] cols = colNumbers.split(",");
        if (values.length > 0 && values[0] instanceof Object[]) {
            for (int i = 0; i < Math.min(count, values.length); i++) {
                addRow(save, model, outline, cols, (Object[]) values[i]);
            }
        } else {
            if (values.length != count * cols.length) {
                throw new BizRuleException(String.format(ResManager.loadKDString("batchInsertRows函数%1$s行%2$s个字段需要%3$s个值。",
                        "ScriptBuiltinExtHelper_1", "fi-bcm-business", new Object[0]), count, cols.length, count * cols.length));
            }
            for (int i = 0; i < count; i++) {
                addRow(save, model, outline, cols, Arrays.copyOfRange(values, i * cols.length, (i + 1) * cols.length));
            }
        }
        save(outline, save);
    }

    /** Saves the rows a script inserted. */
    public static void save(IOutline outline, SaveCommand saveCommand) {
        if (!saveCommand.getValue().isEmpty() || !saveCommand.getUpdateValues().isEmpty()) {
            ExtDataServiceHelper.saveData(saveCommand);
        }
    }

    /**
     * Saves the rows of each of the save commands (the equity commands of a rule's equity data
     * model among them), and empties the list so a later save does not write them again.
     */
    public static void save(IOutline outline, List<?> saveCommands) {
        List<InvEDSaveComInfo> equity = new ArrayList<>(saveCommands.size());
        for (Object command : saveCommands) {
            if (command instanceof InvEDSaveComInfo) {
                equity.add((InvEDSaveComInfo) command);
            } else if (command instanceof EDSaveComInfo && !((EDSaveComInfo) command).getValue().isEmpty()) {
                ExtDataServiceHelper.saveData((EDSaveComInfo) command);
            }
        }
        if (!equity.isEmpty()) {
            InvExtDataServiceHelper.saveData(equity);
        }
        saveCommands.clear();
    }

    /** Deletes the rows of the context within the scope. */
    public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScope) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        QueryCommand qc = contextQuery(outline, model);
        List<Long> ids = new ArrayList<>(16);
        for (EDRow row : queryRows(qc, xdmScope).getRows()) {
            ids.add(row.getPkId());
        }
        if (!ids.isEmpty()) {
            ExtendService.deleteDataBySaveInfo(ids, newSaveCommand(model, qc));
        }
    }

    // ------------------------------------------------------------------ copies, row runs, syncs

    /**
     * XDM.model.copy(targetAuditTrail, sourceContext): the rows of the data model in the source
     * context ("Dim@Member,..." over the entity, year, period, currency, process and scenario of the
     * rule; the rule's own context when empty) go into the rule's context under the target audit
     * trail, in place of the rows that audit trail holds there. From the rule's own context the rows
     * of the target audit trail are left out, and the rows the rule inserted but has not saved yet
     * (the pending save command) are taken in; the pending command itself stays pending.
     */
    public static void copy(IOutline outline, String datamodelNum, String tarATCode, String ctxDimStr, Object saveCommand) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        String at = tarATCode == null ? "" : tarATCode.trim();
        if (at.isEmpty() || MemberReader.findMemberByNumber(outline.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), at)
                == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(ResManager.loadKDString("copy函数必须指定有效的目标审计线索。", "ScriptBuiltinExtHelper_5",
                    "fi-bcm-business", new Object[0]));
        }
        QueryCommand target = contextQuery(outline, model);
        QueryCommand source = contextQuery(outline, model, sourceContext(outline, ctxDimStr));
        boolean ownContext = Objects.equals(source.getFixDims(), target.getFixDims());
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (EDRow row : ExtDataServiceHelper.queryData(source).getRows()) {
            if (!ownContext || !at.equals(row.getString(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                rows.add(rowMap(source, row));
            }
        }
        if (ownContext && saveCommand instanceof SaveCommand && datamodelNum.equals(((SaveCommand) saveCommand).getDatamodel())) {
            SaveCommand pending = (SaveCommand) saveCommand;
            for (Object[] values : pending.getValue()) {
                Map<String, Object> row = new HashMap<>(values.length * 2);
                for (int i = 0; i < pending.getCols().length; i++) {
                    row.put(pending.getCols()[i], values[i]);
                }
                for (int i = 0; i < pending.getDims().length; i++) {
                    row.put(pending.getDims()[i], values[pending.getCols().length + i]);
                }
                rows.add(row);
            }
        }
        List<Long> replaced = new ArrayList<>(16);
        for (EDRow row : ExtDataServiceHelper.queryData(target).getRows()) {
            if (at.equals(row.getString(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                replaced.add(row.getPkId());
            }
        }
        SaveCommand save = newSaveCommand(model, target);
        List<String> cols = new ArrayList<>(Arrays.asList(save.getDims()));
        cols.remove(DimTypesEnum.ENTITY.getNumber());
        cols.addAll(Arrays.asList(save.getCols()));
        for (Map<String, Object> row : rows) {
            row.put(DimTypesEnum.AUDITTRIAL.getNumber(), at);
            addRow(save, model, outline, cols.toArray(new String[0]), cols.stream().map(row::get).toArray());
        }
        if (!replaced.isEmpty()) {
            ExtendService.deleteDataBySaveInfo(replaced, newSaveCommand(model, target));
        }
        save(outline, save);
    }

    /** The members "Dim@Member" (or "Dim.Member", by number or short number) of a source context. */
    private static Map<String, String> sourceContext(IOutline outline, String ctxDimStr) {
        Map<String, String> members = new HashMap<>(8);
        if (ctxDimStr == null || ctxDimStr.trim().isEmpty()) {
            return members;
        }
        List<String> dims = Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
                DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber());
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        for (String item : ctxDimStr.split(",")) {
            String[] dimAndMember = item.trim().split("[@.]", 2);
            String dim = shortNums.getOrDefault(dimAndMember[0].trim(), dimAndMember[0].trim());
            if (dimAndMember.length != 2 || dimAndMember[1].trim().isEmpty() || !dims.contains(dim)) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltinExtHelper_6",
                        "fi-bcm-business", new Object[0]));
            }
            members.put(dim, dimAndMember[1].trim());
        }
        return members;
    }

    /** The values of a row by column (dimensions and fields). */
    private static Map<String, Object> rowMap(QueryCommand qc, EDRow row) {
        Map<String, Object> values = new HashMap<>(16);
        for (String dim : qc.getDimselects()) {
            values.put(dim, row.getOriginalValue(dim));
        }
        for (String field : qc.getExtselects()) {
            values.put(field, row.getOriginalValue(field));
        }
        return values;
    }

    /**
     * xRuns(XDM.model[, scope], "FIELD = expression", ...): each row of the data model in the rule's
     * context (within the scope) gets its fields calculated by the expressions in turn (FEL, the
     * row's fields as variables, an empty number as 0; a later expression sees what an earlier one
     * set), and the rows are saved.
     */
    public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), node.getDatamodelNum());
        checkEnable(model);
        if (expressions == null || expressions.length == 0) {
            throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定计算表达式。", "ScriptBuiltinExtHelper_7",
                    "fi-bcm-business", new Object[0]));
        }
        List<org.apache.commons.lang3.tuple.Pair<String, String>> assigns = new ArrayList<>(expressions.length);
        for (String expression : expressions) {
            org.apache.commons.lang3.tuple.Pair<String, String> assign = LambdaParser.parseExpression(expression);
            FieldEntry entry = model.getFieldEntryByNumber(assign.getLeft());
            if (!(entry instanceof ExtFieldEntry)) {
                throw notOfModel(assign.getLeft(), model.getNumber());
            }
            assigns.add(assign);
        }
        QueryCommand qc = contextQuery(outline, model);
        SaveCommand save = newSaveCommand(model, qc);
        for (EDRow row : queryRows(qc, xdmScopeInfo).getRows()) {
            Map<String, Object> values = rowMap(qc, row);
            for (ExtFieldEntry f : model.getExtFieldEntry()) {
                if (values.get(f.getNumber()) == null && f.getExtField().getMapped().contains("numext")) {
                    values.put(f.getNumber(), BigDecimal.ZERO);
                }
            }
            FelCalculateEngine engine = FelCalculateEngine.engine(name -> values.containsKey(name) ? new Value(values.get(name)) : null);
            for (org.apache.commons.lang3.tuple.Pair<String, String> assign : assigns) {
                Object result = engine.calculate(assign.getRight());
                if (result instanceof Exception) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("xRuns函数的计算表达式%1$s有误：%2$s", "ScriptBuiltinExtHelper_8",
                            "fi-bcm-business", new Object[0]), assign.getRight(), ((Exception) result).getMessage()));
                }
                values.put(assign.getLeft(), toStored(model.getFieldEntryByNumber(assign.getLeft()), result));
            }
            save.putUpdateValues(row.getPkId(), Arrays.stream(save.getCols()).map(values::get).toArray(),
                    Arrays.stream(save.getDims()).map(d -> values.get(d) == null ? null : values.get(d).toString()).toArray(String[]::new));
        }
        if (!save.getUpdateValues().isEmpty()) {
            ExtDataServiceHelper.saveData(save);
        }
    }

    /**
     * when(column, condition, value, ...): the conditions a row must all meet, three arguments each.
     * The column is a field or dimension (by number or as XDM.model.FIELD); the condition one of =,
     * !=, &gt;, &gt;=, &lt;, &lt;=, in, not in, like; the value a member, text or number, a list for in and
     * not in, or another column (XDM.model.FIELD) to compare the two columns of the row.
     */
    public static WhenFilterItem when(IOutline outline, Object[] params) {
        if (params == null || params.length == 0 || params.length % 3 != 0) {
            throw new BizRuleException(ResManager.loadKDString("when函数的参数须为“列，条件，值”的组合。", "ScriptBuiltinExtHelper_9",
                    "fi-bcm-business", new Object[0]));
        }
        WhenFilterItem when = new WhenFilterItem();
        for (int i = 0; i < params.length; i += 3) {
            String col = columnName(params[i]);
            String condition = params[i + 1] == null ? "" : params[i + 1].toString().trim().toLowerCase(java.util.Locale.ENGLISH);
            if (col == null || !WHEN_CONDITIONS.contains(condition)) {
                throw new BizRuleException(ResManager.loadKDString("when函数的参数须为“列，条件，值”的组合。", "ScriptBuiltinExtHelper_9",
                        "fi-bcm-business", new Object[0]));
            }
            Object value = params[i + 2];
            if (value instanceof ScriptMember) {
                SpecialFilterItem special = new SpecialFilterItem(col, ((ScriptMember) value).getNumber());
                special.setCondition(condition);
                when.addSpecial(special);
                continue;
            }
            NormalFilterItem normal = new NormalFilterItem(col, condition);
            if ("in".equals(condition) || "not in".equals(condition)) {
                Object[] values = value instanceof Object[] ? (Object[]) value : String.valueOf(value).split(",");
                for (Object v : values) {
                    normal.addValue(String.valueOf(v).trim());
                }
            } else {
                normal.setValue(value == null ? null : value.toString());
            }
            when.addNormal(normal);
        }
        return when;
    }

    /** A column named by number or by its field object. */
    private static String columnName(Object col) {
        if (col instanceof ScriptMember) {
            return ((ScriptMember) col).getNumber();
        }
        return col instanceof CharSequence && col.toString().trim().length() > 0 ? col.toString().trim() : null;
    }

    /** The row meets every condition of the when (none: every row). */
    private static boolean meets(Map<String, Object> row, WhenFilterItem when) {
        if (when == null) {
            return true;
        }
        for (NormalFilterItem normal : when.getNormals()) {
            Object value = row.get(normal.getCol());
            boolean empty = value == null || value.toString().isEmpty();
            String condition = normal.getCondition();
            boolean ok;
            if ("in".equals(condition) || "not in".equals(condition)) {
                boolean in = !empty && normal.getValues().stream().anyMatch(v -> compareValues(value, v) == 0);
                ok = "in".equals(condition) == in;
            } else if ("like".equals(condition)) {
                ok = !empty && normal.getValue() != null && value.toString().contains(normal.getValue().replace("%", ""));
            } else if (empty || normal.getValue() == null) {
                boolean bothEmpty = empty && normal.getValue() == null;
                ok = "=".equals(condition) ? bothEmpty : ("!=".equals(condition) || "<>".equals(condition)) && !bothEmpty;
            } else {
                ok = compared(condition, compareValues(value, normal.getValue()));
            }
            if (!ok) {
                return false;
            }
        }
        for (SpecialFilterItem special : when.getSpecials()) {
            Object left = row.get(special.getSrcCol());
            Object right = row.get(special.getTarCol());
            if (left == null || right == null || !compared(special.getCondition(), compareValues(left, right))) {
                return false;
            }
        }
        return true;
    }

    private static boolean compared(String condition, int cmp) {
        switch (condition) {
            case "!=":
            case "<>":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            default:
                return cmp == 0;
        }
    }

    /** The data model a script argument names: XDM.model or its number. */
    private static ExtendsModel scriptModel(IOutline outline, Object arg, String function) {
        String number = arg instanceof ScriptAllMemberExtDimensionNode ? ((ScriptAllMemberExtDimensionNode) arg).getDatamodelNum()
                : arg instanceof CharSequence ? arg.toString().trim() : null;
        if (number == null || number.isEmpty()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s函数必须指定拓展数据模型。", "ScriptBuiltinExtHelper_10",
                    "fi-bcm-business", new Object[0]), function));
        }
        ExtendsModel model = findExtendsModel(outline.getModelNum(), number);
        if (ExtendDimGroupType.EQUITY.getIndex().equals(model.getExtendsGroupType())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptBuiltinExtHelper_11",
                    "fi-bcm-business", new Object[0]), function));
        }
        return model;
    }

    /**
     * xCopy(sourceModel, targetModel[, auditTrail][, when(...)]): the rows of the source data model
     * in the rule's context that meet the when (of the audit trail given, unless the when names one)
     * are inserted into the target data model in the context: each column the target shares with
     * the source (audit trail, dimensions, fields by number) takes the source row's value.
     */
    public static void xCopy(IOutline outline, Object[] params) {
        if (params == null || params.length < 2) {
            throw new BizRuleException(ResManager.loadKDString("xCopy函数必须指定来源和目标拓展数据模型。", "ScriptBuiltinExtHelper_12",
                    "fi-bcm-business", new Object[0]));
        }
        ExtendsModel source = scriptModel(outline, params[0], "xCopy");
        ExtendsModel target = scriptModel(outline, params[1], "xCopy");
        WhenFilterItem when = null;
        String at = null;
        for (int i = 2; i < params.length; i++) {
            if (params[i] instanceof WhenFilterItem) {
                when = (WhenFilterItem) params[i];
            } else if (params[i] instanceof CharSequence) {
                at = params[i].toString().trim();
            } else {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
            }
        }
        if (at != null && !at.isEmpty()) {
            when = when == null ? new WhenFilterItem() : when;
            when.addATNormal(at);
        }
        QueryCommand qc = contextQuery(outline, source);
        SaveCommand targetCommand = newSaveCommand(target, contextQuery(outline, target));
        List<String> cols = new ArrayList<>(Arrays.asList(targetCommand.getDims()));
        cols.remove(DimTypesEnum.ENTITY.getNumber());
        cols.addAll(Arrays.asList(targetCommand.getCols()));
        Set<String> shared = new LinkedHashSet<>(Arrays.asList(qc.getDimselects()));
        shared.addAll(Arrays.asList(qc.getExtselects()));
        cols.retainAll(shared);
        List<Object[]> rows = new ArrayList<>(16);
        for (EDRow row : ExtDataServiceHelper.queryData(qc).getRows()) {
            Map<String, Object> values = rowMap(qc, row);
            if (meets(values, when)) {
                rows.add(cols.stream().map(values::get).toArray());
            }
        }
        if (!rows.isEmpty()) {
            save(outline, insertRow(outline, target.getNumber(), null, String.join(",", cols), rows.toArray()));
        }
    }

    /**
     * xSyn(model, field[, "Dim@Member,..."][, when(...)]): the cube expressions that write the sums of
     * a number field of the data model's rows in the rule's context (those that meet the when) into
     * the context's cells: one a combination of the audit trail and the model's dimensions among the
     * rows, the members given added to each.
     */
    public static String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
        if (args != null && args.get("executeType") == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(ResManager.loadKDString("xSyn函数不能定义在执行类型是'仅权益底稿'的业务规则中。", "ScriptBuiltinExtHelper_13",
                    "fi-bcm-business", new Object[0]));
        }
        if (params == null || params.length < 2) {
            throw new BizRuleException(ResManager.loadKDString("xSyn函数必须指定拓展数据模型和数值字段。", "ScriptBuiltinExtHelper_14",
                    "fi-bcm-business", new Object[0]));
        }
        ExtendsModel model = scriptModel(outline, params[0], "xSyn");
        String field = columnName(params[1]);
        FieldEntry entry = field == null ? null : model.getFieldEntryByNumber(field);
        if (!(entry instanceof ExtFieldEntry) || !entry.getExtField().getMapped().contains("numext")) {
            throw new BizRuleException(ResManager.loadKDString("xSyn函数必须指定拓展数据模型和数值字段。", "ScriptBuiltinExtHelper_14",
                    "fi-bcm-business", new Object[0]));
        }
        String members = "";
        WhenFilterItem when = null;
        for (int i = 2; i < params.length; i++) {
            if (params[i] instanceof WhenFilterItem) {
                when = (WhenFilterItem) params[i];
            } else if (params[i] instanceof CharSequence && params[i].toString().trim().length() > 0) {
                members = "," + params[i].toString().trim();
            }
        }
        QueryCommand qc = contextQuery(outline, model);
        List<String> dims = new ArrayList<>(Arrays.asList(qc.getDimselects()));
        dims.remove(DimTypesEnum.ENTITY.getNumber());
        Map<String, BigDecimal> sums = new LinkedHashMap<>(16);
        for (EDRow row : ExtDataServiceHelper.queryData(qc).getRows()) {
            Map<String, Object> values = rowMap(qc, row);
            if (!meets(values, when)) {
                continue;
            }
            StringJoiner cell = new StringJoiner(",");
            dims.stream().filter(d -> values.get(d) != null && !values.get(d).toString().isEmpty())
                    .forEach(d -> cell.add(d + "@" + values.get(d)));
            BigDecimal value = row.getBigDecimal(field);
            sums.merge(cell + members, value == null ? BigDecimal.ZERO : value, BigDecimal::add);
        }
        return sums.entrySet().stream().map(e -> e.getKey() + " = " + e.getValue().toPlainString()).toArray(String[]::new);
    }

    // ------------------------------------------------------------------ equity data models
    // XDM.<equity model>.getColValue(field, investor, investee, share type...) and the like: the
    // values of one shareholding relation (the rule's organisation, the investor and the investee,
    // the share type: a preset relation type, or a custom one when isCustomed) kept as investment
    // extension data.

    /** The value of a field of the relation in the context (the members of dimMap put in for its entity, scenario, year or period); null when none is kept. */
    public static Object getInvestColValue(IOutline outline, Long id, String number, String dataModelNum, String investOrg,
            String investedOrg, String ownType, Boolean isCustomed, Map<String, String> dimMap) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), dataModelNum);
        InvEDSaveComInfo relation = investRelation(outline, model, investOrg, investedOrg, ownType, Boolean.TRUE.equals(isCustomed), dimMap);
        InvEDResultSet rs = queryInvest(relation, number);
        Object value = rs.next() ? rs.getValue() : null;
        rs.close();
        return value;
    }

    /** The kept value of a field of the relation. */
    private static InvEDResultSet queryInvest(InvEDSaveComInfo relation, String number) {
        EdQueryComInfo query = new EdQueryComInfo(relation.getShowNumber(), relation.getExtGroup(), relation.getDatamodel());
        query.setExtselects(InvExtDataConstant.getSelectField());
        relation.getfixedDimension().forEach(query::addDimFilter);
        query.addFilter(InvExtDataConstant.ORG, relation.getUnitOrg());
        query.addFilter(InvExtDataConstant.INTERNAL_COMPANY, relation.getSharehold());
        query.addFilter(InvExtDataConstant.ENTITY, relation.getInvestOrg());
        query.addFilter(InvExtDataConstant.RELATION_TYPE, relation.getRelationType());
        query.addFilter(InvExtDataConstant.RLT_CATEGORIZED, relation.getCategorized());
        query.addFilter(InvExtDataConstant.ACCOUNT, number);
        return InvExtDataServiceHelper.queryData(query);
    }

    /** Sets a field of the relation in the context to the value (the row kept for it, or a new one), and saves it. */
    public static void setInvestColValue(IOutline outline, Map<String, ?> fieldNodes, String datamodelNum, Object value, String number,
            String investOrg, String investedOrg, String ownType, Boolean isCustomed) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        if (!fieldNodes.containsKey(number.trim())) {
            throw notOfModel(number, datamodelNum);
        }
        InvEDSaveComInfo relation = investRelation(outline, model, investOrg, investedOrg, ownType, Boolean.TRUE.equals(isCustomed), null);
        EDColumn column = new EDColumn(number.trim(), 0);
        InvEDResultSet kept = queryInvest(relation, number.trim());
        if (kept.next()) {
            column.setId(kept.getId());
        }
        kept.close();
        relation.setColsAndValues(new EDColumn[] {column}, new Object[] {investValue(model, number.trim(), value)});
        InvExtDataServiceHelper.saveData(relation);
    }

    /** Adds the values of the fields named in colNumbers for the relation to the pending equity commands (saved by save()). */
    public static void insertInvestRow(IOutline outline, String datamodelNum, List<Object> invSaveCommands, String investOrg, String investedOrg,
            String ownType, String colNumbers, Object[] values, Boolean isCustomed) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        String[] cols = colNumbers.split(",");
        if (cols.length != values.length) {
            throw new BizRuleException(String.format(ResManager.loadKDString("insertRow函数的字段个数%1$s与值的个数%2$s不一致。",
                    "ScriptBuiltinExtHelper_2", "fi-bcm-business", new Object[0]), cols.length, values.length));
        }
        EDColumn[] columns = new EDColumn[cols.length];
        Object[] stored = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i].trim();
            if (model.getFieldEntryByNumber(col) == null) {
                throw notOfModel(col, datamodelNum);
            }
            columns[i] = new EDColumn(col, i);
            stored[i] = investValue(model, col, values[i]);
        }
        InvEDSaveComInfo relation = investRelation(outline, model, investOrg, investedOrg, ownType, Boolean.TRUE.equals(isCustomed), null);
        relation.setColsAndValues(columns, stored);
        invSaveCommands.add(relation);
    }

    /** Deletes every field of the relation in the context. */
    public static void delInvestRows(IOutline outline, String datamodelNum, String investOrg, String investedOrg, String ownType,
            Boolean isCustomed) {
        ExtendsModel model = findExtendsModel(outline.getModelNum(), datamodelNum);
        checkEnable(model);
        InvExtDataServiceHelper.deleteDataBySaveInfo(
                investRelation(outline, model, investOrg, investedOrg, ownType, Boolean.TRUE.equals(isCustomed), null));
    }

    /**
     * The relation in the rule's context: the organisation of the rule (the unit), the investor
     * (shareholder), the investee, the share type and its category, the scenario, year and period,
     * and the paper template the rule runs for.
     */
    private static InvEDSaveComInfo investRelation(IOutline outline, ExtendsModel model, String investOrg, String investedOrg, String ownType,
            boolean isCustomed, Map<String, String> dimMap) {
        Map<String, Pair<Long, String>> context = outline.getComputingContext() == null ? Collections.emptyMap()
                : outline.getComputingContext().getScopeItems();
        Map<String, String> members = new HashMap<>(8);
        for (String dim : Arrays.asList(DimTypesEnum.ENTITY.getNumber(), InvExtDataConstant.SCENARIO, InvExtDataConstant.YEAR,
                InvExtDataConstant.PERIOD)) {
            String number = dimMap != null && dimMap.containsKey(dim) ? dimMap.get(dim)
                    : context.get(dim) == null ? null : context.get(dim).p2;
            if (number != null && DimTypesEnum.ENTITY.getNumber().equals(dim) && number.contains("_")) {
                number = number.substring(number.indexOf('_') + 1);
            }
            members.put(dim, number);
        }
        InvEDSaveComInfo relation = new InvEDSaveComInfo(model.getModelShowNumber(), model.getExtendsGroupNumber(), model.getNumber());
        relation.setUnitOrg(members.get(DimTypesEnum.ENTITY.getNumber()));
        relation.setSharehold(investOrg.trim());
        relation.setInvestOrg(investedOrg.trim());
        relation.setRelationType(ownType.trim());
        relation.setCategorized(isCustomed ? InvRelationTypeConstant.CatalogEnum.change_type.getCode()
                : InvRelationTypeConstant.CatalogEnum.relation.getCode());
        relation.addfixedDimension(InvExtDataConstant.SCENARIO, members.get(InvExtDataConstant.SCENARIO));
        relation.addfixedDimension(InvExtDataConstant.YEAR, members.get(InvExtDataConstant.YEAR));
        relation.addfixedDimension(InvExtDataConstant.PERIOD, members.get(InvExtDataConstant.PERIOD));
        Object template = outline.getBuiltin() == null ? null : outline.getBuiltin().getArgs().get("paperTemplateNumber");
        relation.setTemplateNumber(template == null ? null : template.toString());
        return relation;
    }

    /** The value as the field keeps it (the field's type when the model knows it). */
    private static Object investValue(ExtendsModel model, String number, Object value) {
        FieldEntry entry = model.getFieldEntryByNumber(number);
        return entry == null || entry.getExtField() == null || entry.getExtField().getMapped() == null ? value : toStored(entry, value);
    }

    /**
     * The query of all fields of the data model in the context: the entity, scenario, year, period,
     * currency, process and audit trail of the rule limit the rows and are written with new ones
     * (the audit trail only when it is a member of its own).
     */
    private static QueryCommand contextQuery(IOutline outline, ExtendsModel model) {
        return contextQuery(outline, model, Collections.emptyMap());
    }

    /** As {@link #contextQuery(IOutline, ExtendsModel)}, the given members (by dimension) put in for the context's. */
    private static QueryCommand contextQuery(IOutline outline, ExtendsModel model, Map<String, String> members) {
        QueryCommand qc = new QueryCommand(model.getModelShowNumber(), model.getExtendsGroupNumber(), model.getNumber());
        qc.setOutline(outline);
        Set<String> dims = new LinkedHashSet<>(8);
        dims.add(DimTypesEnum.ENTITY.getNumber());
        dims.add(DimTypesEnum.AUDITTRIAL.getNumber());
        model.getDimFieldEntry().forEach(f -> dims.add(f.getNumber()));
        qc.setDimselects(dims.toArray(new String[0]));
        List<String> fields = new ArrayList<>(8);
        for (ExtFieldEntry f : model.getExtFieldEntry()) {
            fields.add(f.getExtField().getNumber());
        }
        qc.setExtselects(fields.toArray(new String[0]));
        Map<String, Pair<Long, String>> context = outline.getComputingContext() == null ? null
                : outline.getComputingContext().getScopeItems();
        Map<String, String> fixDims = new LinkedHashMap<>(8);
        if (context != null) {
            for (String dim : ExtDataUtil.fixDims) {
                Pair<Long, String> member = context.get(dim);
                String number = members.containsKey(dim) ? members.get(dim) : member == null ? null : member.p2;
                if (number == null || number.isEmpty()) {
                    continue;
                }
                if (DimTypesEnum.ENTITY.getNumber().equals(dim) && number.contains("_")) {
                    qc.setParentOrg(number.substring(0, number.indexOf('_')));
                    number = number.substring(number.indexOf('_') + 1);
                }
                qc.addDimFilter(dim, number);
                if (!DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)) {
                    fixDims.put(dim, number);
                }
            }
        }
        qc.setFixDims(fixDims);
        return qc;
    }

    /** The rows of the data model in the context within the scope. */
    private static EDResultSet contextRows(IOutline outline, ExtendsModel model, XDMScopeInfo xdmScope) {
        return queryRows(contextQuery(outline, model), xdmScope);
    }

    /** The rows of the query within the scope: its member scopes limit dimensions, its conditions the fields. */
    private static EDResultSet queryRows(QueryCommand qc, XDMScopeInfo xdmScope) {
        if (xdmScope != null) {
            xdmScope.getFilters().forEach(f -> qc.addDimFilter(f.getName(), f.getValues().toArray(new String[0])));
        }
        EDResultSet rs = ExtDataServiceHelper.queryData(qc);
        if (xdmScope == null || xdmScope.getXdmFilters().isEmpty()) {
            return rs;
        }
        List<EDRow> kept = new ArrayList<>(rs.getRows().length);
        for (EDRow row : rs.getRows()) {
            if (xdmScope.getXdmFilters().stream().allMatch(item -> meets(row.getOriginalValue(item.getName()), item))) {
                kept.add(row);
            }
        }
        rs.setRows(kept.toArray(new EDRow[0]));
        return rs;
    }

    /** The value meets a field condition of a scope (in, like, &gt;, &lt;, is null, is not null). */
    private static boolean meets(Object value, XDMDimensionFilterItem item) {
        String condition = item.getCondition() == null ? "in" : item.getCondition().trim().toLowerCase(java.util.Locale.ENGLISH);
        boolean empty = value == null || value.toString().isEmpty();
        switch (condition) {
            case "is null":
                return empty;
            case "is not null":
                return !empty;
            case "like":
                return !empty && item.getValues().stream().map(v -> String.valueOf(v).replace("%", ""))
                        .anyMatch(v -> value.toString().contains(v));
            case ">":
            case "<":
                return !empty && item.getValues().stream().anyMatch(v -> {
                    int cmp = compareValues(value, v);
                    return ">".equals(condition) ? cmp > 0 : cmp < 0;
                });
            default:
                return !empty && item.getValues().stream().anyMatch(v -> compareValues(value, v) == 0);
        }
    }

    private static int compareValues(Object value, Object bound) {
        if (value instanceof Date) {
            Date other = bound instanceof Date ? (Date) bound : toDate(String.valueOf(bound), String.valueOf(bound));
            return DateUtils.truncatedCompareTo((Date) value, other, java.util.Calendar.DATE);
        }
        try {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(String.valueOf(bound)));
        } catch (NumberFormatException e) {
            return value.toString().compareTo(String.valueOf(bound));
        }
    }

    /** A save command for rows of the data model in the context of the query. */
    private static SaveCommand newSaveCommand(ExtendsModel model, QueryCommand qc) {
        SaveCommand save = new SaveCommand(model.getModelShowNumber(), model.getExtendsGroupNumber(), model.getNumber());
        save.setCols(qc.getExtselects());
        save.setDims(qc.getDimselects());
        save.setFixDim(new LinkedHashMap<>(qc.getFixDims()));
        save.setParentOrg(qc.getParentOrg());
        return save;
    }

    /** Adds a row given by field names and values to the save command, in the command's columns. */
    private static void addRow(SaveCommand save, ExtendsModel model, IOutline outline, String[] cols, Object[] values) {
        if (cols.length != values.length) {
            throw new BizRuleException(String.format(ResManager.loadKDString("insertRow函数的字段个数%1$s与值的个数%2$s不一致。",
                    "ScriptBuiltinExtHelper_2", "fi-bcm-business", new Object[0]), cols.length, values.length));
        }
        Map<String, Object> given = new HashMap<>(cols.length * 2);
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i].trim();
            boolean known = DimTypesEnum.AUDITTRIAL.getNumber().equals(col) || DimTypesEnum.ENTITY.getNumber().equals(col)
                    || model.getFieldEntryByNumber(col) != null;
            if (!known) {
                throw notOfModel(col, model.getNumber());
            }
            given.put(col, values[i]);
        }
        String[] dims = save.getDims();
        String[] dimValues = new String[dims.length];
        for (int i = 0; i < dims.length; i++) {
            Object v = given.get(dims[i]);
            if (v == null && DimTypesEnum.ENTITY.getNumber().equals(dims[i])) {
                v = save.getfixedDimension().get(dims[i]);
            }
            if (v == null && DimTypesEnum.AUDITTRIAL.getNumber().equals(dims[i])) {
                throw new BizRuleException(ResManager.loadKDString("insertRow函数必须指定审计线索AuditTrail。", "ScriptBuiltinExtHelper_3",
                        "fi-bcm-business", new Object[0]));
            }
            FieldEntry entry = model.getFieldEntryByNumber(dims[i]);
            if (v == null && entry != null && entry.getIsNecessary()) {
                throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8",
                        "fi-bcm-business", new Object[0]), dims[i]));
            }
            if (v != null && !DimTypesEnum.ENTITY.getNumber().equals(dims[i])
                    && MemberReader.findMemberByNumber(outline.getModelNum(), dims[i], v.toString()) == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(ResManager.loadKDString("无效的成员编码。", "ExtendResultSet_15", "fi-bcm-business", new Object[0]));
            }
            dimValues[i] = v == null ? null : v.toString();
        }
        String[] fields = save.getCols();
        Object[] fieldValues = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldValues[i] = toStored(model.getFieldEntryByNumber(fields[i]), given.get(fields[i]));
        }
        save.addValue(fieldValues, dimValues);
    }

    /** The value as its field stores it: numbers as decimals, dates as dates, texts as texts. */
    private static Object toStored(FieldEntry entry, Object value) {
        if (value == null) {
            if (entry.getIsNecessary()) {
                throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8",
                        "fi-bcm-business", new Object[0]), entry.getNumber()));
            }
            return null;
        }
        if (entry.getExtField() == null) {
            return value.toString();
        }
        String mapped = entry.getExtField().getMapped();
        String mismatch = ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business",
                new Object[0]);
        if (mapped.contains("numext")) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new BizRuleException(mismatch);
            }
        }
        if (mapped.contains("dateext")) {
            return value instanceof Date ? value : toDate(value.toString(), mismatch);
        }
        return value.toString();
    }

    private static Date toDate(String value, String errorMsg) {
        try {
            return getDateByDateStr(value, errorMsg);
        } catch (ParseException e) {
            throw new BizRuleException(errorMsg);
        }
    }

    private static void checkEnable(ExtendsModel model) {
        if (!"1".equals(model.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s拓展数据模型已禁用，无法写入数据。", "ExtendResultSet_0",
                    "fi-bcm-business", new Object[0]), model.getNumber()));
        }
    }

    private static BizRuleException notOfModel(String field, String datamodelNum) {
        return new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptBuiltinExtHelper_4",
                "fi-bcm-business", new Object[0]), field, datamodelNum));
    }

    private static ExtendsModel findExtendsModel(String modelNum, String dataModel) {
        long modelId = MemberReader.findModelIdByNum(modelNum);
        DynamicObject row = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dataModel)});
        if (row == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据模型%s不存在。", "ScriptBuiltinExtHelper_15",
                    "fi-bcm-business", new Object[0]), dataModel));
        }
        return ExtDataUtil.initExtendsModels(Collections.singleton(row.getLong("id"))).get(row.getLong("id"));
    }

    /** The members a scope list names, each with the range written with it. */
    public static Set<String> scopeMembers(String modelNum, String dim, String json) {
        Set<String> members = new LinkedHashSet<>(16);
        for (Map<?, ?> item : SerializationUtils.fromJsonStringToList(json, Map.class)) {
            String number = String.valueOf(item.get("number"));
            int scope = Integer.parseInt(String.valueOf(item.get("scope")));
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, number);
            RangeEnum range = RangeEnum.getRangeByVal(scope);
            if (range == null || range == RangeEnum.VALUE_10 || range == RangeEnum.VALUE_30 || range == RangeEnum.VALUE_50) {
                members.add(node.getNumber());
            }
            if (range == RangeEnum.VALUE_20 || range == RangeEnum.VALUE_30) {
                node.getChildren().forEach(c -> members.add(c.getNumber()));
            } else if (range == RangeEnum.VALUE_40 || range == RangeEnum.VALUE_50) {
                node.getAllChildren().forEach(c -> members.add(c.getNumber()));
            } else if (range == RangeEnum.VALUE_90) {
                node.getAllChildren().stream().filter(IDNumberTreeNode::isLeaf).forEach(c -> members.add(c.getNumber()));
            }
        }
        return members;
    }

    /** The row meets every field condition (method codes as ParamConstant.MethodEnum writes them). */
    private static boolean matches(EDRow row, List<String[]> conditions) {
        for (String[] c : conditions) {
            Object value = row.getOriginalValue(c[0]);
            String text = value == null ? "" : value.toString();
            List<String> values = c[2].isEmpty() ? Collections.emptyList() : Arrays.asList(c[2].replace("\"", "").replace("'", "").split(","));
            boolean ok;
            switch (c[1]) {
                case "in":
                    ok = values.stream().map(String::trim).anyMatch(text::equals);
                    break;
                case "notin":
                    ok = values.stream().map(String::trim).noneMatch(text::equals);
                    break;
                case "like":
                    ok = values.stream().map(String::trim).anyMatch(text::contains);
                    break;
                case "notlike":
                    ok = values.stream().map(String::trim).noneMatch(text::contains);
                    break;
                case "isempty":
                    ok = text.isEmpty();
                    break;
                case "isnotempty":
                    ok = !text.isEmpty();
                    break;
                default:
                    ok = compare(c[1], text, values.isEmpty() ? "" : values.get(0).trim());
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean compare(String code, String text, String bound) {
        if (text.isEmpty() || bound.isEmpty()) {
            return false;
        }
        int cmp;
        try {
            cmp = new BigDecimal(text).compareTo(new BigDecimal(bound));
        } catch (NumberFormatException e) {
            cmp = text.compareTo(bound);
        }
        switch (code) {
            case "gt":
                return cmp > 0;
            case "lt":
                return cmp < 0;
            case "le":
                return cmp <= 0;
            case "ge":
                return cmp >= 0;
            default:
                return false;
        }
    }
}
