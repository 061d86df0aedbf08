// Stand-in for the general ledger's balance query API (registered as BanlanceServiceApiHelper): the
// balances of the query computed from the store's ledger balances (gl_balance rows: org, booktype,
// period, currency, account numbers; the assist members as JSON "assgrp" {"assist item": "member"};
// pl marks the profit-and-loss carry-over part; the amounts beginlocal, debitlocal, creditlocal,
// endlocal, yeardebitlocal, yearcreditlocal and their "for" (original currency) twins).
package kd.bos.service.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceApiServiceImpl {

    private static final String AMOUNTS = "beginlocal,debitlocal,creditlocal,endlocal,yeardebitlocal,yearcreditlocal,"
            + "beginfor,debitfor,creditfor,endfor,yeardebitfor,yearcreditfor";

    /**
     * The query under "data" (bookTypeNumber, orgNumber, periodNumber, currencyNumber - empty for
     * every currency -, substractPL, selector: the amounts, groupBy, accountAssgrp: per account the
     * assist items it is grouped by, a member restricting the item). Answers getSuccess, getMessage
     * and getData: one row per account (and currency when grouped by it) and assist members, with
     * "assgrp" {item: {number, name}} and the amounts selected.
     */
    public Map<String, Object> getBalance(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        JSONObject query = JSON.parseObject(String.valueOf(param.get("data")));
        JSONObject accountAssgrp = query.getJSONObject("accountAssgrp");
        JSONArray selectors = query.getJSONArray("selector");
        JSONArray groupBy = query.getJSONArray("groupBy");
        boolean byCurrency = groupBy != null && groupBy.stream().anyMatch(g -> String.valueOf(g).startsWith("currency"));
        QFilter filter = new QFilter("org", QCP.equals, query.getString("orgNumber"))
                .and(new QFilter("booktype", QCP.equals, query.getString("bookTypeNumber")))
                .and(new QFilter("period", QCP.equals, query.getString("periodNumber")));
        String currency = query.getString("currencyNumber");
        if (currency != null && !currency.isEmpty()) {
            filter.and(new QFilter("currency", QCP.equals, currency));
        }
        if (query.getBooleanValue("substractPL")) {
            filter.and(new QFilter("pl", QCP.equals, false));
        }
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (DynamicObject balance : QueryServiceHelper.query("gl_balance", "account,currency,assgrp," + AMOUNTS, filter.toArray(), "account")) {
            String account = balance.getString("account");
            if (accountAssgrp == null || !accountAssgrp.containsKey(account)) {
                continue;
            }
            JSONObject items = accountAssgrp.getJSONObject(account);
            JSONObject members = assistMembers(balance);
            Map<String, Map<String, String>> assgrp = new LinkedHashMap<>();
            boolean pass = true;
            if (items != null) {
                for (String item : items.keySet()) {
                    String member = members.getString(item);
                    String wanted = items.getString(item);
                    if (wanted != null && !wanted.equals(member)) {
                        pass = false;
                    }
                    if (member != null) {
                        assgrp.put(item, namedMember(member));
                    }
                }
            }
            if (!pass) {
                continue;
            }
            String key = account + "|" + (byCurrency ? balance.getString("currency") : "") + "|" + assgrp;
            JSONObject row = rows.computeIfAbsent(key, k -> {
                JSONObject r = new JSONObject(true);
                r.put("account", account);
                if (byCurrency) {
                    r.put("currency", balance.getString("currency"));
                }
                r.put("assgrp", assgrp);
                for (Object s : selectors) {
                    r.put(String.valueOf(s), BigDecimal.ZERO);
                }
                return r;
            });
            for (Object s : selectors) {
                BigDecimal v = balance.getBigDecimal(String.valueOf(s));
                if (v != null) {
                    row.put(String.valueOf(s), row.getBigDecimal(String.valueOf(s)).add(v));
                }
            }
        }
        result.put("getSuccess", Boolean.TRUE);
        result.put("getMessage", "");
        result.put("getData", JSON.toJSONString(new ArrayList<>(rows.values())));
        return result;
    }

    /** The assist members of a ledger row, from its JSON "assgrp" {"assist item": "member"}. */
    static JSONObject assistMembers(DynamicObject row) {
        String text = row.getString("assgrp");
        return text == null || text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    /** A member as the ledger answers it, {number, name}; the store keeps no names, so the number serves. */
    static Map<String, String> namedMember(String number) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("number", number);
        m.put("name", number);
        return m;
    }
}
