/*
 * Implements the built-in functions of rule scripts. Each one reads the rule context through
 * IOutline, and current() supplies the context year, period and entity as an id and number pair,
 * failing when a dimension is absent. The previous-period functions step back with PeriodUtils and
 * return scope strings built by scopeOf; the organisation variant keeps stepping back until
 * EntityVersioningUtil reports a change in force. The ownership functions read bcm_invsharerela
 * through relationsInForce, limited to the period end from periodEnd. setOwnership and
 * delOwnership write or delete the row for one shareholder, investee and that exact date. The
 * report-status functions query bcm_reportentity for the context scope.
 */
package kd.fi.bcm.computing.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 规则脚本内置函数的实现：按属性筛选成员、上期（上年末、组织上期、科目上期）、股权关系、投资信息和报表状态。
 * 期间取上下文的财年期间，日期取期间的截止日。
 */
public class ScriptBuiltinHelper {

    /**
     * Read by relationsInForce and written by setOwnership and delOwnership.
     */
    private static final String SHARE_RELA = "bcm_invsharerela";

    /**
     * relationsInForce selects these fields on every query. Its grouping key, its isout filter and
     * toJson read them, so dropping one breaks those readers.
     */
    private static final String SHARE_FIELDS = "id,shareholder.number,investeecompany.number,sharescale,iscontrol,investdate,isout,sharecase.number";

    private ScriptBuiltinHelper() {
    }

    /**
     * 维度中属性 key 的值在 values 之中的成员（按成员树顺序）。
     */
    public static List<IDNumberTreeNode> getRefPropertyMembers(String modelNum, String dimNum, String key, String... values) {
        // A member matches when its value's toString equals one of the values exactly. An empty
        // values list gives an empty result.
        List<String> wanted = Arrays.asList(values);
        // A key listed among the dimension's declared properties is read through getCustomPropVal;
        // any other key is read as a built-in property.
        boolean custom = MemberReader.getDimensionProp(modelNum, dimNum).contains(key);
        List<IDNumberTreeNode> result = new ArrayList<>();
        // The result keeps the order of getAllNodeByDimNum. A member whose value is null never
        // matches.
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimNum, modelNum)) {
            Object value = custom ? node.getCustomPropVal(key) : node.getProperty(key);
            if (value != null && wanted.contains(value.toString())) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * 上一财年的年末期间，如 "FY@FY2023,P@M_M12"。
     */
    public static String getLastYearEnd(IOutline outline) {
        // Asks for the period before M_M01 of the context year, so the answer lies in the previous
        // year. last[0] is the year number and last[1] the period number.
        String[] last = PeriodUtils.getLastPeriodIncludeYear(outline.getModelNum(), current(outline, PresetConstant.FY_DIM).p2, "M_M01", true);
        // A null year means no earlier period exists in the model.
        if (last[0] == null) {
            throw firstPeriodError();
        }
        return scopeOf(last[0], last[1]);
    }

    /**
     * The latest period before the context period in which the organisation is in force (has a
     * business change in force), e.g. "FY@FY2024,P@M_M02"; an organisation that was out of force
     * in M_M03 gives M_M02 from M_M04.
     */
    public static String getEntityLastPeriod(IOutline outline, String entity) {
        String modelNum = outline.getModelNum();
        // A missing member comes back as the NotFoundTreeNode sentinel, not null, so it is
        // compared by identity.
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, entity);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            throw memberNotFound(PresetConstant.ENTITY_DIM, entity);
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);
        String year = current(outline, PresetConstant.FY_DIM).p2;
        String period = current(outline, PresetConstant.PERIOD_DIM).p2;
        // Each pass moves year and period back to the period just checked, so the next lookup
        // starts from there. The loop ends only by returning or by firstPeriodError at the
        // earliest period. Example from M_M04 with the organisation out of force in M_M03: the
        // first pass checks M_M03 and finds no change, and the second returns M_M02.
        while (true) {
            String[] last = PeriodUtils.getLastPeriodIncludeYear(modelNum, year, period, true);
            if (last[0] == null) {
                throw firstPeriodError();
            }
            year = last[0];
            period = last[1];
            // getOrgBizInfo gives null for an organisation missing from the model and a null
            // changetype when no change is in force; both cases keep the loop going.
            DynamicObject info = EntityVersioningUtil.getOrgBizInfo(org.getId(), modelId,
                    MemberReader.findFyMemberByNum(modelNum, year).getId(), MemberReader.findPeriodMemberByNum(modelNum, period).getId());
            if (info != null && info.getString("bizchangerds.changetype") != null) {
                return scopeOf(year, period);
            }
        }
    }

    /**
     * An account carried over across years (flagged islosscarry) opens from the previous year's
     * end; any other account from the previous period.
     */
    public static String getAccountLastPeriod(IOutline outline, String account) {
        // isCarriedOver throws when the account does not exist, before any period lookup.
        if (isCarriedOver(outline, account)) {
            return getLastYearEnd(outline);
        }
        // For an account that is not carried over, this returns the period directly before the
        // context period.
        String[] last = PeriodUtils.getLastPeriodIncludeYear(outline.getModelNum(), current(outline, PresetConstant.FY_DIM).p2,
                current(outline, PresetConstant.PERIOD_DIM).p2, true);
        if (last[0] == null) {
            throw firstPeriodError();
        }
        return scopeOf(last[0], last[1]);
    }

    /**
     * The account's rule first (a carried-over account opens from the previous year's end), then
     * the organisation's last period in force.
     */
    public static String getSpecialLastPeriod(IOutline outline, String entity, String account) {
        // The account rule wins: for a carried-over account the organisation is never looked up.
        if (isCarriedOver(outline, account)) {
            return getLastYearEnd(outline);
        }
        return getEntityLastPeriod(outline, entity);
    }

    /**
     * Throws, naming functionName, only when groupType is EQUITY; for any other group it returns
     * without effect.
     */
    public static void checkNormalModelMethod(IOutline outline, ExtendDimGroupType groupType, String functionName) {
        if (groupType == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26",
                    "fi-bcm-computing", new Object[0]), functionName));
        }
    }

    /**
     * The share relations in force at the context period's end (the latest investment date of each
     * shareholder and investee, withdrawn ones left out). Arguments: the investee (default the
     * context organisation) and optionally the shareholder. Each item: shareholder, investee,
     * shareScale, isControl, investDate.
     */
    public static JSONArray getOwnership(IOutline outline, Object[] params) {
        // A ScriptMember argument gives its number and anything else its trimmed text. Without
        // arguments the context organisation's number is used.
        String investee = params != null && params.length > 0 ? number(params[0]) : current(outline, PresetConstant.ENTITY_DIM).p2;
        // A null holder matches every shareholder.
        String holder = params != null && params.length > 1 ? number(params[1]) : null;
        JSONArray result = new JSONArray();
        // Relations of every share case are considered, with no extra fields.
        for (DynamicObject row : relationsInForce(outline, null)) {
            if (investee.equals(row.getString("investeecompany.number"))
                    && (holder == null || holder.equals(row.getString("shareholder.number")))) {
                result.add(toJson(row));
            }
        }
        return result;
    }

    /**
     * Every chain of share relations from startEntity down to endEntity through organisations under
     * parent, with the product of the share scales along it, e.g. {"path":"A>B>C","shareScale":0.48}.
     */
    public static JSONArray getOwnershipMap(IOutline outline, String parent, String startEntity, String endEntity) {
        String modelNum = outline.getModelNum();
        // An unknown parent fails here, before any relation is read.
        IDNumberTreeNode parentNode = MemberReader.findEntityMemberByNum(modelNum, parent);
        if (parentNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw memberNotFound(PresetConstant.ENTITY_DIM, parent);
        }
        // The group is the parent plus every node from getAllChildren. Only relations with both
        // ends inside the group enter the graph.
        List<String> group = new ArrayList<>();
        group.add(parentNode.getNumber());
        parentNode.getAllChildren().forEach(n -> group.add(n.getNumber()));
        Map<String, Map<String, BigDecimal>> holdings = new HashMap<>();
        for (DynamicObject row : relationsInForce(outline, null)) {
            String holder = row.getString("shareholder.number");
            String investee = row.getString("investeecompany.number");
            if (group.contains(holder) && group.contains(investee)) {
                // Rows come in investdate order. A pair that appears under several share cases
                // keeps the scale of the last row, because put overwrites the earlier one.
                holdings.computeIfAbsent(holder, k -> new LinkedHashMap<>()).put(investee, row.getBigDecimal("sharescale"));
            }
        }
        JSONArray result = new JSONArray();
        List<String> path = new ArrayList<>();
        // Starting the path with startEntity stops walk from returning to it. The chained scale
        // starts at one. Example: A holds 0.8 of B and B holds 0.6 of C, so A to C gives A>B>C
        // with 0.8 × 0.6 = 0.48.
        path.add(startEntity);
        walk(holdings, startEntity, endEntity, path, BigDecimal.ONE, result);
        return result;
    }

    /**
     * Sets the share scale (and optionally the control flag) of shareholder in investee at the
     * context period's end: arguments shareholder, investee, scale[, isControl].
     */
    public static void setOwnership(IOutline outline, Object[] params) {
        // Three or four arguments are accepted, and the third must be numeric; anything else fails
        // before any lookup.
        if (params == null || params.length < 3 || params.length > 4 || !(params[2] instanceof Number)) {
            throw new BizRuleException(ResManager.loadKDString("setOwnership函数的参数须为投资单位、被投资单位、持股比例和可选的是否控制。",
                    "ScriptBuiltinHelper_1", "fi-bcm-computing", new Object[0]));
        }
        String holder = number(params[0]);
        String investee = number(params[1]);
        long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Date date = periodEnd(outline);
        // The shareholder is looked up in the internal company dimension and the investee in the
        // entity dimension.
        DynamicObject icMember = QueryServiceHelper.queryOne("bcm_icmembertree", "id",
                new QFBuilder("model", "=", modelId).add("number", "=", holder).toArray());
        IDNumberTreeNode investeeNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), investee);
        if (icMember == null) {
            throw memberNotFound(PresetConstant.INTERNALCOMPANY_DIM, holder);
        }
        if (investeeNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw memberNotFound(PresetConstant.ENTITY_DIM, investee);
        }
        // Only a relation dated exactly at the period end is updated, and the first one if several
        // exist. Otherwise a new relation is created with that date.
        DynamicObject[] rows = BusinessDataServiceHelper.load(SHARE_RELA, "id,sharescale,iscontrol,modifierid,modifytime",
                pairFilter(modelId, holder, investee, date));
        DynamicObject row;
        if (rows.length > 0) {
            row = rows[0];
        } else {
            row = BusinessDataServiceHelper.newDynamicObject(SHARE_RELA);
            row.set("model", modelId);
            row.set("shareholder", icMember.getLong("id"));
            row.set("investeecompany", investeeNode.getId());
            row.set("investdate", date);
            row.set("creatorid", RequestContext.get().getCurrUserId());
            row.set("createtime", TimeServiceHelper.now());
        }
        // The scale goes through toString, so a double 0.3 becomes exactly 0.3 rather than its
        // binary expansion.
        row.set("sharescale", new BigDecimal(params[2].toString()));
        // Only text equal to "true", ignoring case, sets the flag. With three arguments an
        // existing row keeps its flag.
        if (params.length == 4) {
            row.set("iscontrol", Boolean.parseBoolean(String.valueOf(params[3])));
        }
        // The modifier and modify time are stamped on new and existing rows alike.
        row.set("modifierid", RequestContext.get().getCurrUserId());
        row.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Deletes the share relation of shareholder in investee at the context period's end.
     */
    public static void delOwnership(IOutline outline, Object[] params) {
        // Exactly two arguments are required: shareholder, then investee.
        if (params == null || params.length != 2) {
            throw new BizRuleException(ResManager.loadKDString("delOwnership函数的参数须为投资单位和被投资单位。",
                    "ScriptBuiltinHelper_2", "fi-bcm-computing", new Object[0]));
        }
        long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // Only a relation dated exactly at the period end is deleted. If an earlier-dated one
        // remains for the pair, relationsInForce then returns that one.
        DeleteServiceHelper.delete(SHARE_RELA, pairFilter(modelId, number(params[0]), number(params[1]), periodEnd(outline)));
    }

    /**
     * The share relations in force of share case {@code solution} where the context organisation is
     * shareholder or investee; customParams name further fields of the relation to add.
     */
    public static JSONArray getInvestInfo(String solution, IOutline outline, String... customParams) {
        // The context organisation is matched by number on either side of a relation.
        String entity = current(outline, PresetConstant.ENTITY_DIM).p2;
        JSONArray result = new JSONArray();
        // The extra fields are added to the query, so row.get(field) below can read them.
        for (DynamicObject row : relationsInForce(outline, customParams)) {
            // Objects.equals lets a null solution match rows whose share case number is null.
            if (!Objects.equals(solution, row.getString("sharecase.number"))) {
                continue;
            }
            // A relation counts when the context organisation is its shareholder or its investee.
            if (entity.equals(row.getString("shareholder.number")) || entity.equals(row.getString("investeecompany.number"))) {
                JSONObject item = toJson(row);
                if (customParams != null) {
                    for (String field : customParams) {
                        item.put(field, row.get(field));
                    }
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * True when the context organisation has reports of the given templates in the context
     * scenario, year and period, and all of them have the given status. Arguments: the status (code
     * such as "C" or number such as "complete"), then template numbers (none: every template).
     */
    public static boolean isRptStatMatched(IOutline outline, Object[] params) {
        // The status argument is required.
        if (params == null || params.length == 0) {
            throw new BizRuleException(ResManager.loadKDString("isRptStatMatched函数须指定报表状态。", "ScriptBuiltinHelper_3",
                    "fi-bcm-computing", new Object[0]));
        }
        // An unknown status fails here, before any report is queried.
        ReportStatusEnum wanted = statusOf(params[0].toString());
        // The remaining arguments are template numbers. With only the status the range is empty,
        // so every template is read.
        Map<String, String> stats = reportStatus(outline, Arrays.copyOfRange(params, 1, params.length));
        // With no reports the map is empty, so the result is false. Example: BS complete and PL
        // weaving, asked for "complete", gives false because PL fails allMatch.
        return !stats.isEmpty() && stats.values().stream().allMatch(s -> wanted.status().equals(s));
    }

    /**
     * The report statuses of the context organisation per template, e.g. "BS:complete;PL:weaving".
     * Arguments: template numbers (none: every template).
     */
    public static String getRptStats(IOutline outline, Object[] params) {
        // Entries come in template-number order, because the query sorts by template.number.
        StringJoiner sj = new StringJoiner(";");
        reportStatus(outline, params == null ? new Object[0] : params).forEach((template, status) -> {
            // The stored status code is mapped back to its enum and printed as its number. A
            // stored code that no constant matches makes statusOf throw.
            ReportStatusEnum e = statusOf(status);
            sj.add(template + ":" + e.number());
        });
        return sj.toString();
    }

    /**
     * Filters by model, context organisation, year, period and scenario, each by id from the
     * scope. Only when templates are given is the list also limited by template.number.
     */
    private static Map<String, String> reportStatus(IOutline outline, Object[] templates) {
        ComputingContext ctx = outline.getComputingContext();
        QFilter filter = new QFilter("model", "=", MemberReader.findModelIdByNum(outline.getModelNum()));
        filter.and("entity", "=", current(outline, PresetConstant.ENTITY_DIM).p1);
        filter.and("fyear", "=", ctx.getScopeItems().get(PresetConstant.FY_DIM).p1);
        filter.and("period", "=", ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
        filter.and("scene", "=", ctx.getScopeItems().get(PresetConstant.SCENE_DIM).p1);
        if (templates.length > 0) {
            List<String> numbers = new ArrayList<>(templates.length);
            for (Object t : templates) {
                numbers.add(number(t));
            }
            filter.and("template.number", "in", numbers);
        }
        // Keyed by template number; if a template has several rows, the last one read wins.
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_reportentity", "template.number,reportstatus", filter.toArray(), "template.number")) {
            result.put(row.getString("template.number"), row.getString("reportstatus"));
        }
        return result;
    }

    /**
     * Accepts either the status code or the number, ignoring case. The first constant that matches
     * is returned.
     */
    private static ReportStatusEnum statusOf(String text) {
        for (ReportStatusEnum e : ReportStatusEnum.values()) {
            if (e.status().equalsIgnoreCase(text) || e.number().equalsIgnoreCase(text)) {
                return e;
            }
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("无效的报表状态：%s。", "ScriptBuiltinHelper_4",
                "fi-bcm-computing", new Object[0]), text));
    }

    /**
     * Depth-first search over holder-to-investee edges that adds every chain reaching the target
     * to result. An investee already on the path is skipped, so a cycle such as A>B>A ends. The
     * walk stops at the target rather than going through it.
     */
    private static void walk(Map<String, Map<String, BigDecimal>> holdings, String from, String to, List<String> path, BigDecimal scale, JSONArray result) {
        Map<String, BigDecimal> investees = holdings.get(from);
        if (investees == null) {
            return;
        }
        for (Map.Entry<String, BigDecimal> e : investees.entrySet()) {
            if (path.contains(e.getKey())) {
                continue;
            }
            // The chained scale is the product of the share scales from the start entity to this
            // investee.
            BigDecimal chained = scale.multiply(e.getValue());
            path.add(e.getKey());
            if (e.getKey().equals(to)) {
                JSONObject item = new JSONObject();
                item.put("path", String.join(">", path));
                item.put("shareScale", chained);
                result.add(item);
            } else {
                walk(holdings, e.getKey(), to, path, chained, result);
            }
            // Removing the last entry restores the path before the next sibling is tried.
            path.remove(path.size() - 1);
        }
    }

    /**
     * Relations of the model dated up to the context period's end and not withdrawn, only the latest
     * of each shareholder and investee.
     */
    private static Collection<DynamicObject> relationsInForce(IOutline outline, String[] extraFields) {
        // Extra fields are added to the fixed list, so callers can read them from the returned
        // rows.
        String fields = SHARE_FIELDS;
        if (extraFields != null && extraFields.length > 0) {
            fields += "," + String.join(",", extraFields);
        }
        QFilter filter = new QFilter("model", "=", MemberReader.findModelIdByNum(outline.getModelNum()));
        filter.and("investdate", "<=", periodEnd(outline));
        // Rows come sorted by investdate ascending, so in the loop below a later row overwrites an
        // earlier one with the same key.
        DynamicObjectCollection rows = QueryServiceHelper.query(SHARE_RELA, fields, filter.toArray(), "investdate");
        Map<String, DynamicObject> latest = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // One relation is kept per shareholder, investee and share case: the latest one up to
            // the period end.
            latest.put(row.getString("shareholder.number") + "|" + row.getString("investeecompany.number") + "|" + row.getString("sharecase.number"), row);
        }
        // Withdrawn rows are dropped after the latest one is picked, so a later isout row also
        // hides earlier in-force rows with the same key.
        latest.values().removeIf(row -> row.getBoolean("isout"));
        return latest.values();
    }

    /**
     * The investment date is formatted as yyyy-MM-dd, or an empty string when it is null. A new
     * formatter is made on each call.
     */
    private static JSONObject toJson(DynamicObject row) {
        JSONObject item = new JSONObject();
        item.put("shareholder", row.getString("shareholder.number"));
        item.put("investee", row.getString("investeecompany.number"));
        item.put("shareScale", row.getBigDecimal("sharescale"));
        item.put("isControl", row.getBoolean("iscontrol"));
        Date date = row.getDate("investdate");
        item.put("investDate", date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date));
        return item;
    }

    /**
     * Matches one shareholder and investee at exactly the given date.
     */
    private static QFilter[] pairFilter(long modelId, String holder, String investee, Date date) {
        return new QFBuilder("model", "=", modelId).add("shareholder.number", "=", holder)
                .add("investeecompany.number", "=", investee).add("investdate", "=", date).toArray();
    }

    private static boolean isCarriedOver(IOutline outline, String account) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), PresetConstant.ACCOUNT_DIM, account);
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            throw memberNotFound(PresetConstant.ACCOUNT_DIM, account);
        }
        // A missing property gives the text "null", which parses as false.
        return Boolean.parseBoolean(String.valueOf(node.getProperty("islosscarry")));
    }

    /**
     * Index 1 of calcStartAndEndDate is the end date; the year and period are passed by id.
     */
    private static Date periodEnd(IOutline outline) {
        return PeriodUtils.calcStartAndEndDate(MemberReader.findModelIdByNum(outline.getModelNum()),
                current(outline, PresetConstant.FY_DIM).p1, current(outline, PresetConstant.PERIOD_DIM).p1)[1];
    }

    /**
     * A scope pair holds the member id in p1 and its number in p2; the callers use them that way.
     */
    private static Pair<Long, String> current(IOutline outline, String dim) {
        Pair<Long, String> pair = outline.getComputingContext().getScopeItems().get(dim);
        if (pair == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("规则上下文中没有维度%s的成员。", "ScriptBuiltinHelper_0",
                    "fi-bcm-computing", new Object[0]), dim));
        }
        return pair;
    }

    /**
     * A null argument becomes the text "null", which matches no member.
     */
    private static String number(Object member) {
        return member instanceof ScriptMember ? ((ScriptMember) member).getNumber() : String.valueOf(member).trim();
    }

    /**
     * For example, FY2023 and M_M12 give "FY@FY2023,P@M_M12".
     */
    private static String scopeOf(String year, String period) {
        return "FY@" + year + ",P@" + period;
    }

    private static BizRuleException firstPeriodError() {
        return new BizRuleException(ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。",
                "ScriptBuiltin_20", "fi-bcm-computing", new Object[0]));
    }

    /**
     * %1$s is the dimension and %2$s the member number.
     */
    private static BizRuleException memberNotFound(String dim, String number) {
        return new BizRuleException(String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6",
                "fi-bcm-computing", new Object[0]), dim, number));
    }
}
