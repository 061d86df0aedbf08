// Stand-in for the general ledger's balance service (registered as BalanceService): the balances of a
// reclassification query, computed from the store's ledger balances (gl_balance rows, as
// BalanceApiServiceImpl reads them: org, booktype, period, currency, account numbers, the assist
// members as JSON "assgrp" {"assist item": "member"}, the amounts beginlocal ... yearcreditfor). The
// org's own balances are answered: the ledger's reclassification rules (acctReClass), the org view's
// summing and the account table are the ledger's own and no file describes them.
package kd.bos.service.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceServiceImpl {

    private static final List<String> AMOUNTS = Arrays.asList("beginlocal", "debitlocal", "creditlocal", "endlocal", "yeardebitlocal",
            "yearcreditlocal", "beginfor", "debitfor", "creditfor", "endfor", "yeardebitfor", "yearcreditfor");

    /**
     * The query as JSON (orgNumber, bookTypeNumber - none for every book type -, periodNumber,
     * currencyNumber - empty for every currency -, accountAssgrp: per account the assist item
     * combinations it is grouped by, a member restricting its item; comassist: the common assist
     * dimensions grouped by, a member list restricting them; fetchTypes: the amounts). Answers a JSON
     * list, one row per account, combination and members: "number", "assgrp" {item: {number, name}}
     * and the amounts of the fetch types (all amounts when none is named).
     */
    public String getReClassBalance(String param) {
        JSONObject query = JSON.parseObject(param);
        QFilter filter = ledgerFilter(query);
        List<String> amounts = new ArrayList<>();
        JSONArray fetchTypes = query.getJSONArray("fetchTypes");
        for (String amount : AMOUNTS) {
            if (fetchTypes == null || fetchTypes.contains(amount)) {
                amounts.add(amount);
            }
        }
        JSONObject accountAssgrp = query.getJSONObject("accountAssgrp");
        if (accountAssgrp == null || accountAssgrp.isEmpty()) {
            return "[]";
        }
        JSONObject comassist = query.getJSONObject("comassist");
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (DynamicObject balance : QueryServiceHelper.query("gl_balance", "account,assgrp," + String.join(",", AMOUNTS), filter.toArray(), "account")) {
            String account = balance.getString("account");
            if (!accountAssgrp.containsKey(account)) {
                continue;
            }
            JSONObject members = BalanceApiServiceImpl.assistMembers(balance);
            if (!inComassist(comassist, members)) {
                continue;
            }
            JSONArray combos = accountAssgrp.getJSONArray(account);
            List<Object> groups = combos == null || combos.isEmpty() ? Collections.singletonList(new JSONObject()) : combos;
            for (Object combo : groups) {
                Map<String, Map<String, String>> assgrp = group((JSONObject) JSON.toJSON(combo), comassist, members);
                if (assgrp == null) {
                    continue;
                }
                JSONObject row = rows.computeIfAbsent(account + "|" + assgrp, k -> {
                    JSONObject r = new JSONObject(true);
                    r.put("number", account);
                    r.put("assgrp", assgrp);
                    amounts.forEach(a -> r.put(a, BigDecimal.ZERO));
                    return r;
                });
                for (String amount : amounts) {
                    BigDecimal v = balance.getBigDecimal(amount);
                    if (v != null) {
                        row.put(amount, row.getBigDecimal(amount).add(v));
                    }
                }
            }
        }
        return JSON.toJSONString(new ArrayList<>(rows.values()));
    }

    /**
     * The rows of the org and period of the query, of its book type and currency where it names them
     * (bookTypeNumber, currencyNumber).
     */
    static QFilter ledgerFilter(JSONObject query) {
        QFilter filter = new QFilter("org", QCP.equals, query.getString("orgNumber"))
                .and(new QFilter("period", QCP.equals, query.getString("periodNumber")));
        String bookType = query.getString("bookTypeNumber");
        if (bookType != null && !bookType.isEmpty()) {
            filter.and(new QFilter("booktype", QCP.equals, bookType));
        }
        String currency = query.getString("currencyNumber");
        if (currency != null && !currency.isEmpty()) {
            filter.and(new QFilter("currency", QCP.equals, currency));
        }
        return filter;
    }

    /** Whether the balance's common assist members are among those the query restricts them to. */
    private static boolean inComassist(JSONObject comassist, JSONObject members) {
        if (comassist == null) {
            return true;
        }
        for (String item : comassist.keySet()) {
            JSONArray wanted = comassist.getJSONArray(item);
            if (wanted != null && !wanted.isEmpty() && !wanted.contains(members.getString(item))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The members the balance is grouped by under the combination and the common assist dimensions;
     * null when the balance has another member than one the combination names.
     */
    private static Map<String, Map<String, String>> group(JSONObject combo, JSONObject comassist, JSONObject members) {
        Set<String> items = new LinkedHashSet<>(combo.keySet());
        if (comassist != null) {
            items.addAll(comassist.keySet());
        }
        Map<String, Map<String, String>> assgrp = new LinkedHashMap<>();
        for (String item : items) {
            String member = members.getString(item);
            String wanted = combo.getString(item);
            if (wanted != null && !wanted.equals(member)) {
                return null;
            }
            if (member != null) {
                assgrp.put(item, BalanceApiServiceImpl.namedMember(member));
            }
        }
        return assgrp;
    }
}
