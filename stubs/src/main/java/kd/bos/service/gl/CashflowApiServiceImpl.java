// Stand-in for the general ledger's cash-flow query API (registered as CashflowServiceApiHelper): the
// cash-flow amounts of the query computed from the store's ledger cash flows (gl_cashflow rows: org,
// booktype, period, currency, cfitem (the cash-flow item) numbers; the assist members as JSON "assgrp"
// {"assist item": "member"}; the amounts amount (of the period) and yearamount (of the year to date)).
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
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CashflowApiServiceImpl {

    private static final String CFITEM = "cfitem.number";

    /**
     * The query under "data" (orgNumber, bookTypeNumber - empty for every book type -, periodNumber,
     * currencyNumber - empty for every currency -, cfitemNumbers, selector: the amounts, assgrp: the
     * assist items, a member restricting its item, groupBy: assist items and "cfitem.number").
     * Answers getSuccess, getMessage and getData: one row per group, with "cfitem.number" when grouped
     * by it, "assgrp" {item: {number, name}} (null for a flow without a member of the item) and the
     * amounts selected.
     */
    public Map<String, Object> getCashflow(Map<String, Object> param) {
        JSONObject query = JSON.parseObject(String.valueOf(param.get("data")));
        QFilter filter = BalanceServiceImpl.ledgerFilter(query);
        JSONArray cfitems = query.getJSONArray("cfitemNumbers");
        if (cfitems != null) {
            filter.and(new QFilter("cfitem", QCP.in, cfitems.toArray()));
        }
        JSONObject assgrpQuery = query.getJSONObject("assgrp") == null ? new JSONObject() : query.getJSONObject("assgrp");
        JSONArray selectors = query.getJSONArray("selector");
        List<String> groupBy = new ArrayList<>();
        if (query.getJSONArray("groupBy") != null) {
            query.getJSONArray("groupBy").forEach(g -> groupBy.add(String.valueOf(g)));
        }
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (DynamicObject flow : QueryServiceHelper.query("gl_cashflow", "cfitem,assgrp,amount,yearamount", filter.toArray(), "cfitem")) {
            JSONObject members = BalanceApiServiceImpl.assistMembers(flow);
            boolean pass = true;
            for (String item : assgrpQuery.keySet()) {
                String wanted = assgrpQuery.getString(item);
                if (wanted != null && !wanted.equals(members.getString(item))) {
                    pass = false;
                }
            }
            if (!pass) {
                continue;
            }
            Map<String, Map<String, String>> assgrp = new LinkedHashMap<>();
            for (String item : groupBy) {
                if (CFITEM.equals(item)) {
                    continue;
                }
                String member = members.getString(item);
                assgrp.put(item, member == null ? null : BalanceApiServiceImpl.namedMember(member));
            }
            String cfitem = groupBy.contains(CFITEM) ? flow.getString("cfitem") : "";
            JSONObject row = rows.computeIfAbsent(cfitem + "|" + assgrp, k -> {
                JSONObject r = new JSONObject(true);
                if (groupBy.contains(CFITEM)) {
                    r.put(CFITEM, cfitem);
                }
                r.put("assgrp", assgrp);
                for (Object s : selectors) {
                    r.put(String.valueOf(s), BigDecimal.ZERO);
                }
                return r;
            });
            for (Object s : selectors) {
                BigDecimal v = flow.getBigDecimal(String.valueOf(s));
                if (v != null) {
                    row.put(String.valueOf(s), row.getBigDecimal(String.valueOf(s)).add(v));
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("getSuccess", Boolean.TRUE);
        result.put("getMessage", "");
        result.put("getData", JSON.toJSONString(new ArrayList<>(rows.values()), SerializerFeature.WriteMapNullValue));
        return result;
    }
}
