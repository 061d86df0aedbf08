package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang3.time.DateUtils;

/**
 * What business rules and formulas do with extension data (bcm_extendsmodel): sums of a field
 * over a scope, and the checks of values and contexts a rule's changes need.
 */
public class ScriptBuiltinExtHelper {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"};

    private ScriptBuiltinExtHelper() {
    }

    /** A date written as text; the message is raised when the text is no date. */
    public static Date getDateByDateStr(String value, String errorMsg) {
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
            if (ctxMember != null && ctxMember.contains("_")) {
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

    private static ExtendsModel findExtendsModel(String modelNum, String dataModel) {
        long modelId = MemberReader.findModelIdByNum(modelNum);
        DynamicObject row = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dataModel)});
        if (row == null) {
            throw new BizRuleException(String.format("extends model %s not found", dataModel));
        }
        return ExtDataUtil.initExtendsModels(Collections.singleton(row.getLong("id"))).get(row.getLong("id"));
    }

    /** The members a scope list names, each with the range written with it. */
    private static Set<String> scopeMembers(String modelNum, String dim, String json) {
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
