// Stand-in for the general ledger's formula service (registered as GLFormulaService): the ledger's
// own report formulas ACCT (an account's balance) and ACCTCF (a cash-flow item's amount), which the
// consolidation program loads as external formulas (a bcm_formularegister row naming this service
// and getFormulaConfig) and calculates in batches. Their parameters: org, book type, account (or
// cash-flow item, "number|assist item|member|..." restricting assist items, "None" for a flow
// without a member, "@" floating over the item), fetch type, year, period, currency; an empty org
// takes the request's org, an empty book type or currency takes every one; a floating formula
// answers one amount per member of its floating items (those the request's ref_param names).
// ACCT reads the store's ledger balances (gl_balance, as BalanceApiServiceImpl reads them; the fetch
// type names the amount: beginlocal ... yearcreditfor), ACCTCF the ledger cash flows (gl_cashflow,
// as CashflowApiServiceImpl reads them: amount, yearamount).
package kd.bos.service.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLFormulaServiceImpl {

    private static final String SERVICE = "GLFormulaService";
    private static final String BATCH = "batchCalculate";
    private static final String NONE = "None";
    private static final List<String> PARAMS = Arrays.asList("org", "booktype", "account", "fetchtype", "year", "period", "currency");
    private static final List<String> BALANCE_AMOUNTS = Arrays.asList("beginlocal", "debitlocal", "creditlocal", "endlocal",
            "yeardebitlocal", "yearcreditlocal", "beginfor", "debitfor", "creditfor", "endfor", "yeardebitfor", "yearcreditfor");
    private static final List<String> CASHFLOW_AMOUNTS = Arrays.asList("amount", "yearamount");

    /**
     * The ledger's formula registration: "formula_catalog_list" (the catalog and the service that
     * calculates, as JSON) and "formula_def_list" (ACCT and ACCTCF with their parameters, as JSON).
     */
    public String getFormulaConfig() {
        JSONObject catalog = new JSONObject(true);
        catalog.put("catalogs", JSON.parseArray("[{\"number\":\"gl\",\"name\":\"General ledger\"}]"));
        JSONObject mservice = new JSONObject(true);
        mservice.put("cloudId", "fi");
        mservice.put("appId", "gl");
        mservice.put("service", SERVICE);
        mservice.put("method", BATCH);
        mservice.put("batchMethod", BATCH);
        catalog.put("mservice", mservice);
        JSONArray defs = new JSONArray();
        for (String number : new String[]{"ACCT", "ACCTCF"}) {
            JSONObject def = new JSONObject(true);
            def.put("number", number);
            def.put("name", number);
            def.put("catalog", "gl");
            def.put("isSupportedBatch", true);
            JSONArray params = new JSONArray();
            for (String p : PARAMS) {
                JSONObject param = new JSONObject(true);
                param.put("number", p);
                param.put("name", p);
                params.add(param);
            }
            def.put("param", params);
            defs.add(def);
        }
        JSONObject config = new JSONObject(true);
        config.put("formula_catalog_list", catalog.toJSONString());
        config.put("formula_def_list", defs.toJSONString());
        return config.toJSONString();
    }

    /**
     * The values of a batch of one formula: "formulaName", "param" {code: [the parameter values in
     * order]}, "commParam" (org, fy, period, commondimension "item|m1,m2|item|m3" restricting the
     * common assist items), "ref_param" {assist item: [members]} (the members a floating item
     * "item|@" takes; all when the item is not named). Answers [{"id": code, "v": value}], the value
     * of a floating formula {"m1|m2": value} by its floating items' members in their order.
     */
    public String batchCalculate(String request) {
        JSONObject json = JSON.parseObject(request);
        boolean cashflow = "ACCTCF".equalsIgnoreCase(json.getString("formulaName"));
        JSONObject common = json.getJSONObject("commParam") == null ? new JSONObject() : json.getJSONObject("commParam");
        Map<String, List<String>> commonAssist = commonAssist(common.getString("commondimension"));
        JSONObject refParam = json.getJSONObject("ref_param") == null ? new JSONObject() : json.getJSONObject("ref_param");
        List<Map<String, Object>> answer = new ArrayList<>();
        JSONObject params = json.getJSONObject("param");
        for (String code : params.keySet()) {
            JSONArray p = params.getJSONArray(code);
            Map<String, Object> row = new HashMap<>(4);
            row.put("id", code);
            row.put("v", value(cashflow, p, common, commonAssist, refParam));
            answer.add(row);
        }
        return JSON.toJSONString(answer);
    }

    private static Object value(boolean cashflow, JSONArray p, JSONObject common, Map<String, List<String>> commonAssist,
            JSONObject refParam) {
        String fetch = text(p, 3).toLowerCase(Locale.ENGLISH);
        if (!(cashflow ? CASHFLOW_AMOUNTS : BALANCE_AMOUNTS).contains(fetch)) {
            throw new KDBizException(String.format("fetch type [%s] is not one of %s", fetch, cashflow ? CASHFLOW_AMOUNTS : BALANCE_AMOUNTS));
        }
        String org = text(p, 0).isEmpty() ? common.getString("org") : text(p, 0);
        String year = text(p, 4).isEmpty() ? String.valueOf(common.get("fy")).replace("FY", "") : text(p, 4);
        String period = text(p, 5).isEmpty() ? String.valueOf(common.get("period")).replace("M_M", "") : text(p, 5);
        String[] account = text(p, 2).split("\\|");
        QFilter filter = new QFilter("org", QCP.equals, org)
                .and(new QFilter("period", QCP.equals, year + (period.length() == 1 ? "0" : "") + period))
                .and(new QFilter(cashflow ? "cfitem" : "account", QCP.equals, account[0]));
        if (!text(p, 1).isEmpty()) {
            filter.and(new QFilter("booktype", QCP.equals, text(p, 1)));
        }
        if (!text(p, 6).isEmpty()) {
            filter.and(new QFilter("currency", QCP.equals, text(p, 6)));
        }
        Map<String, List<String>> assist = new HashMap<>(commonAssist);
        List<String> floating = new ArrayList<>(2);
        for (int i = 1; i + 1 < account.length; i += 2) {
            if ("@".equals(account[i + 1])) {
                floating.add(account[i]);
                if (refParam.getJSONArray(account[i]) != null) {
                    assist.put(account[i], refParam.getJSONArray(account[i]).toJavaList(String.class));
                }
            } else if (!"*".equals(account[i + 1]) && !account[i + 1].isEmpty()) {
                assist.put(account[i], Arrays.asList(account[i + 1]));
            }
        }
        BigDecimal sum = BigDecimal.ZERO;
        Map<String, BigDecimal> byMembers = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(cashflow ? "gl_cashflow" : "gl_balance", "assgrp," + fetch, filter.toArray())) {
            JSONObject members = BalanceApiServiceImpl.assistMembers(row);
            boolean pass = assist.entrySet().stream().allMatch(e -> e.getValue().contains(member(members, e.getKey())));
            if (pass && row.getBigDecimal(fetch) != null) {
                sum = sum.add(row.getBigDecimal(fetch));
                List<String> key = new ArrayList<>(floating.size());
                floating.forEach(item -> key.add(member(members, item)));
                byMembers.merge(String.join("|", key), row.getBigDecimal(fetch), BigDecimal::add);
            }
        }
        return floating.isEmpty() ? sum : byMembers;
    }

    private static String member(JSONObject members, String item) {
        return members.getString(item) == null ? NONE : members.getString(item);
    }

    /** The common assist items of "item|m1,m2|item|m3" and the members they are restricted to. */
    private static Map<String, List<String>> commonAssist(String text) {
        Map<String, List<String>> assist = new HashMap<>(4);
        if (text == null || text.isEmpty()) {
            return assist;
        }
        String[] parts = text.split("\\|");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            assist.put(parts[i], Arrays.asList(parts[i + 1].split(",")));
        }
        return assist;
    }

    private static String text(JSONArray p, int index) {
        return index < p.size() && p.get(index) != null ? p.getString(index).trim() : "";
    }
}
