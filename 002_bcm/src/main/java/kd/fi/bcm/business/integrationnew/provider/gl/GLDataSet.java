/*
 * Holds ledger balance rows in insertion order and merges duplicates as they arrive. addRow adds
 * every value field of an incoming row into an existing row with the same number, key and assgrp
 * map, and appends the row otherwise. clearRepeatNum runs after all rows are in. It drops rows
 * with an empty assgrp wherever their number and key occur more than once.
 */
package kd.fi.bcm.business.integrationnew.provider.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;

public class GLDataSet implements IDataSet<IRow> {

    private List<IRow> rows = new ArrayList<>();


    /**
     * 总账余额数据汇总，按照[编码+分组key+核算项]合计
     * @param row
     */
    public void addRow(StdMdRow row) {
        String account = (String)row.get("number");
        String key = (String)row.get("key");
        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>)row.get("assgrp");
        // A missing assgrp becomes an empty map, so rows without assistant items compare equal to
        // one another and can be merged or later cleared.
        if (assgrp == null) {
            assgrp = new HashMap<>(16);
            row.put("assgrp", assgrp);
        }
        boolean isExist = false;
        for (IRow r : rows) {
            // Uses map equality for assgrp, so the order of entries does not affect matching. The
            // loop is a linear scan over all stored rows.
            if (account.equals(r.get("number")) && key.equals(r.get("key")) && assgrp.equals(r.get("assgrp"))) {
                for (String s : row.getKeySet()) {
                    if (!"number".equals(s) && !"key".equals(s) && !"assgrp".equals(s)) {
                        if (r.get(s) != null) {
                            // Sums through each value's string form as a BigDecimal; for example,
                            // 100.50 plus 20 gives 120.50. A field not yet on the stored row is
                            // copied as it is.
                            BigDecimal old = new BigDecimal(r.get(s).toString());
                            BigDecimal newValue = old.add(new BigDecimal(row.get(s).toString()));
                            ((StdMdRow)r).put(s, newValue);
                        } else {
                            ((StdMdRow)r).put(s, row.get(s));
                        }
                    }
                }
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            rows.add(row);
        }
    }

    /**
     * desc: 同一[编码+分组key]下存在多行数据时，移除其中辅助项为空的行
     */
    public void clearRepeatNum() {
        Map<String, Integer> rowNumMap = new HashMap<>(16);
        for (IRow row : rows) {
            // Counts rows per number|key. For example, account A with key k and rows {} and
            // {dept:D1} counts 2, so its {} row is removed, while a lone {} row counts 1 and
            // stays.
            String key = row.get("number") + "|" + row.get("key");
            rowNumMap.putIfAbsent(key, 0);
            rowNumMap.put(key, rowNumMap.get(key) + 1);
        }
        rowNumMap.forEach((k, v) -> {
            if (v == 1) {
                return;
            }
            // For each repeated number|key, scans the full list and removes only the rows with an
            // empty assgrp, leaving the rows with assistant items.
            Iterator<IRow> iterator = rows.iterator();
            while (iterator.hasNext()) {
                IRow row = iterator.next();
                String key = row.get("number") + "|" + row.get("key");
                Map<String, Map<String, String>> assgrp = (Map)row.get("assgrp");
                if (k.equals(key) && assgrp.isEmpty()) {
                    iterator.remove();
                }
            }
        });

    }

    public void addAll(List<IRow> datas) {
        rows.addAll(datas);
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }

    public int getSize() {
        // Returns 0 if rows is null, although the field is initialized at declaration.
        return rows == null ? 0 : rows.size();
    }

    public List<IRow> getRows() {
        return rows;
    }
}
