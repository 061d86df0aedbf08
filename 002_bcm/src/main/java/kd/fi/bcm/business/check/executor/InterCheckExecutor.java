/*
 * Turns the rows of a queried result set into intercompany check records and can later recompute
 * the difference of existing records. check(rs) does three things in order. It first filters the
 * rows into ReportData with currencies attached. For each template it then matches every amount to
 * the first template entry covering its account and groups the amounts by currency and unordered
 * company pair. Finally recordsOf asks CheckRecordHelper.newCheckRecord for one record per side
 * and direction. The context and elimination type are fixed at construction and only read
 * afterwards.
 */
package kd.fi.bcm.business.check.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * Intercompany reconciliation: the amounts each pair of companies report against each other on
 * the accounts of a template are put into records, one per pair, currency and side of the
 * template (and direction, unless the template groups debit and credit).
 */
public class InterCheckExecutor implements ICheckExecutor {

    /** Members of the counter-company dimension that are no company. */
    private static final List<String> PRESET_IC = Arrays.asList("ICEntity", "ICOEntity", "ICTotal", "ICNone", "InternalCompany");

    /**
     * Supplies the templates, the measure, the field mapping, the request currency and the
     * my-company switch read during a run.
     */
    private final ICheckContext ctx;
    private final ElimTypeEnum elimType;

    /**
     * With no elimination type, templates() merges the template lists of every type in the
     * context.
     */
    public InterCheckExecutor(ICheckContext ctx) {
        this(ctx, null);
    }

    /** Checks the templates of one elimination type (all with null). */
    public InterCheckExecutor(ICheckContext ctx, ElimTypeEnum elimType) {
        this.ctx = ctx;
        this.elimType = elimType;
    }

    @Override
    public List<CheckRecord> check(IMDResultSet rs) {
        List<CheckTmpl> tmpls = templates();
        List<CheckRecord> records = new ArrayList<>(16);
        // An empty template set or a null result set gives an empty mutable list, never null, so
        // callers can add to it.
        if (tmpls.isEmpty() || rs == null) {
            return records;
        }
        // Only the first measure is read, so getMeasures must hold at least one element.
        String measure = ctx.getMeasures()[0];
        List<ReportData> datas = new ArrayList<>(rs.getFetchSize());
        // Rewinds the result set, so one that was already read is still read from its first row.
        rs.beforeFirst();
        while (rs.next()) {
            Row row = rs.getRow();
            BigDecimal value = row.getBigDecimal(measure);
            String ic = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
            // A row is skipped if its amount is missing or zero, if it has no counter company, or
            // if its counter company is a preset member that is not a company (for example
            // "ICNone").
            if (value == null || value.signum() == 0 || ic == null || PRESET_IC.contains(ic)) {
                continue;
            }
            ReportData data = new ReportData(row, ctx.getFieldMapped());
            data.setValue(value);
            // The own-currency amount starts equal to the reported amount; no translation happens
            // here.
            data.setEcValue(value);
            data.setTc(CheckUtil.getTc(ctx, row));
            data.setEc(CheckUtil.getEc(ctx, row));
            datas.add(data);
        }
        // The amounts are collected once and tested against every template, so one amount can
        // appear in records of several templates.
        for (CheckTmpl tmpl : tmpls) {
            Map<String, List<Pair<ReportData, CheckTmpl.Entry>>> groups = new LinkedHashMap<>(16);
            Map<String, Pair<String, EntityKey>> groupKeys = new LinkedHashMap<>(16);
            for (ReportData data : datas) {
                // Only the first covering entry is used, so the order of the template entries
                // decides which side and direction an amount takes.
                CheckTmpl.Entry entry = tmpl.getEntries().stream().filter(e -> CheckRecordHelper.matchReportDataAndCheckTmplEntry(data, e))
                        .findFirst().orElse(null);
                if (entry == null) {
                    continue;
                }
                String own = data.getOwnCompany(ctx.isSpptMyCompany());
                String ic = data.getMember(PresetConstant.INTERNALCOMPANY_DIM);
                // A currency in the request overrides the row's transaction currency, which puts
                // every amount of a pair into one group.
                String currency = ctx.getCheckParam().getCurrency() != null ? ctx.getCheckParam().getCurrency().p2 : data.getTc();
                // The key is ordered lexicographically, so both companies' amounts share one
                // group. Own "B" with counter "A" and own "A" with counter "B" both give the key
                // (A, B), and "my" is always the smaller number.
                EntityKey key = own.compareTo(ic) <= 0 ? EntityKey.genKey(own, ic) : EntityKey.genKey(ic, own);
                String groupKey = currency + "|" + key;
                groups.computeIfAbsent(groupKey, k -> new ArrayList<>(4)).add(Pair.onePair(data, entry));
                // Keeps the currency and key objects behind the string group key, because
                // recordsOf needs them rather than the joined string.
                groupKeys.putIfAbsent(groupKey, Pair.onePair(currency, key));
            }
            // Groups are visited in the order of their first amount, which fixes the order of the
            // returned records.
            groups.forEach((groupKey, pairs) -> {
                Pair<String, EntityKey> currencyAndKey = groupKeys.get(groupKey);
                // When the template groups debit and credit, newCheckRecord ignores isDebit, so
                // this single pass covers both directions.
                records.addAll(recordsOf(currencyAndKey.p1, currencyAndKey.p2, tmpl, pairs, true));
                if (!tmpl.isGroupDC()) {
                    records.addAll(recordsOf(currencyAndKey.p1, currencyAndKey.p2, tmpl, pairs, false));
                }
            });
        }
        return records;
    }

    private List<CheckRecord> recordsOf(String currency, EntityKey key, CheckTmpl tmpl, List<Pair<ReportData, CheckTmpl.Entry>> pairs,
            boolean isDebit) {
        List<CheckRecord> records = new ArrayList<>(3);
        // Side "0" (undirected) and sides "1"/"2" (directed) can both occur in one group, giving
        // up to three records per direction.
        boolean undirected = pairs.stream().anyMatch(p -> "0".equals(p.p2.getEntrymyop()));
        boolean sided = pairs.stream().anyMatch(p -> "1".equals(p.p2.getEntrymyop()) || "2".equals(p.p2.getEntrymyop()));
        List<String> sides = new ArrayList<>(3);
        if (undirected) {
            sides.add("0");
        }
        if (sided) {
            sides.add("1");
            sides.add("2");
        }
        // newCheckRecord returns null when neither company has an amount on that side and
        // direction, and such a side adds no record.
        for (String side : sides) {
            CheckRecord rec = CheckRecordHelper.newCheckRecord(ctx, null, currency, key, tmpl, pairs, isDebit, side);
            if (rec != null) {
                records.add(rec);
            }
        }
        return records;
    }

    /**
     * Takes the difference handling given and works the difference of each record out again from
     * its amounts; a record without a difference keeps no difference item.
     */
    @Override
    public void check(List<CheckRecord> recs, DiffModeEnum diffMode) {
        for (CheckRecord rec : recs) {
            // A null mode keeps each record's current difference handling and only recomputes the
            // difference.
            if (diffMode != null) {
                rec.setDiffMode(diffMode.getValue());
            }
            BigDecimal my = BigDecimal.ZERO;
            BigDecimal op = BigDecimal.ZERO;
            for (CheckRecord.Entry entry : rec.getEntries()) {
                // Existing difference items are left out, so the new difference comes from the
                // reported amounts only.
                if (entry.isDi()) {
                    continue;
                }
                if (entry.isMy()) {
                    my = my.add(entry.getValue());
                } else {
                    op = op.add(entry.getValue());
                }
            }
            // For example, my entries of 100 and 30 against counter entries of 80 give a
            // difference of 50.
            BigDecimal difference = my.subtract(op);
            rec.setDifference(difference);
            // A zero difference removes every difference item. A nonzero one leaves the entries as
            // they are.
            if (difference.signum() == 0) {
                rec.getEntries().removeIf(CheckRecord.Entry::isDi);
            }
        }
    }

    /**
     * Without a type, the lists are concatenated in the map's iteration order. A type that has no
     * templates gives an immutable empty list.
     */
    private List<CheckTmpl> templates() {
        if (elimType == null) {
            List<CheckTmpl> all = new ArrayList<>(8);
            ctx.getCheckTmplMap().values().forEach(all::addAll);
            return all;
        }
        return ctx.getCheckTmplMap().getOrDefault(elimType.getValue(), Collections.emptyList());
    }
}
