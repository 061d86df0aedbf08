/*
 * Creates check records and their stored forms, and the eliminations that reverse them, for a
 * reconciliation run. newCheckRecord splits a group of matched amounts into my company's and the
 * counter company's entries and computes the difference. batchQueryCheckNumber then numbers the
 * records, and buildCheckDynamicObject turns each record into a bcm_checkrecord object, writing
 * the number and fresh entry ids back into the record. The elimination head and its rows come
 * after that. The rows link to those entry ids, which saveAdjustMapping reads, so the check object
 * must be built before the elimination rows. resetAdjustBalance fills the balance of the rows.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Builds reconciliation records (bcm_checkrecord) from matched amounts, and the eliminations
 * (bcm_rptadjust with its rows in bcm_rptadjustdata) that reverse the amounts of a record in the
 * pair's common parent, the difference put on a difference item so the elimination balances.
 */
public class CheckRecordHelper {

    /** Diff modes that eliminate whatever the difference. */
    private static final List<Integer> ELIM_WITH_DIFF = Arrays.asList(1, 2, 4, 6, 7, 8, 9, 10);

    private CheckRecordHelper() {
    }

    /** The amount's account is the template entry's account or below it. */
    public static boolean matchReportDataAndCheckTmplEntry(ReportData data, CheckTmpl.Entry entry) {
        return entry.covers(data.getMember(PresetConstant.ACCOUNT_DIM));
    }

    /**
     * The record of a pair for one side of the template: with {@code myop} "0" the undirected
     * accounts of both companies; with "1" my company's own-side accounts against the counter
     * company's opposite-side ones; with "2" the reverse. Unless the template groups debit and
     * credit, only the accounts of the direction {@code isDebit} take part. Null when neither
     * company has an amount.
     */
    public static CheckRecord newCheckRecord(ICheckContext ctx, String number, String currency, EntityKey key, CheckTmpl tmpl,
            List<Pair<ReportData, CheckTmpl.Entry>> pairs, boolean isDebit, String myop) {
        // Side mapping: myop "1" takes my side "1" against their side "2", and "2" the reverse.
        // Any other value, null included, takes "0" on both sides.
        String mySide = "2".equals(myop) ? "2" : ("1".equals(myop) ? "1" : "0");
        String opSide = "2".equals(myop) ? "1" : ("1".equals(myop) ? "2" : "0");
        List<Pair<ReportData, CheckTmpl.Entry>> mine = new ArrayList<>(4);
        List<Pair<ReportData, CheckTmpl.Entry>> theirs = new ArrayList<>(4);
        for (Pair<ReportData, CheckTmpl.Entry> pair : pairs) {
            // When debit and credit are not grouped, an amount only counts if its template entry
            // has the requested direction.
            if (!tmpl.isGroupDC() && pair.p2.isDc() != isDebit) {
                continue;
            }
            String own = pair.p1.getOwnCompany(ctx.isSpptMyCompany());
            String ic = pair.p1.getMember(PresetConstant.INTERNALCOMPANY_DIM);
            String side = pair.p2.getEntrymyop();
            // The key's "my" company is its lexicographically smaller number. With key (A, B) and
            // myop "1", A's amounts against B on side-"1" entries are mine, and B's amounts
            // against A on side-"2" entries are theirs. Other amounts are ignored.
            if (Objects.equals(own, key.getMy()) && Objects.equals(ic, key.getOp()) && mySide.equals(side)) {
                mine.add(pair);
            } else if (Objects.equals(own, key.getOp()) && Objects.equals(ic, key.getMy()) && opSide.equals(side)) {
                theirs.add(pair);
            }
        }
        // Returning null here also means that, below, the entry list is never empty when the first
        // entry is read.
        if (mine.isEmpty() && theirs.isEmpty()) {
            return null;
        }
        String modelNum = ctx.getModel().p2;
        // The number stays as passed (null from the executor) until buildCheckDynamicObject sets
        // the generated one.
        CheckRecord rec = new CheckRecord(GlobalIdUtil.genGlobalLongId(), tmpl);
        rec.setNumber(number);
        // The parent map may store the pair in either order, so the reversed key is tried next.
        // With no parent, the record falls back to the organization being reconciled.
        Pair<Long, String> parent = ctx.getParentMap() == null ? null : ctx.getParentMap().get(key);
        if (parent == null && ctx.getParentMap() != null) {
            parent = ctx.getParentMap().get(key.reverse());
        }
        rec.setEntityid(parent != null ? parent.p1 : ctx.getEntity().p1);
        rec.setMyentityid(MemberReader.findEntityMemberByNum(modelNum, key.getMy()).getId());
        rec.setOpentityid(MemberReader.findEntityMemberByNum(modelNum, key.getOp()).getId());
        // A null currency gives a currency id of 0 rather than a lookup.
        rec.setCurrencyid(currency == null ? 0L : MemberReader.findCurrencyMemberByNum(modelNum, currency).getId());
        BigDecimal my = BigDecimal.ZERO;
        BigDecimal op = BigDecimal.ZERO;
        for (Pair<ReportData, CheckTmpl.Entry> pair : mine) {
            rec.getEntries().add(toEntry(ctx, pair, true));
            my = my.add(pair.p1.getValue());
        }
        for (Pair<ReportData, CheckTmpl.Entry> pair : theirs) {
            rec.getEntries().add(toEntry(ctx, pair, false));
            op = op.add(pair.p1.getValue());
        }
        // Example: mine 100, theirs 80, so the difference is 20. If theirs were 120, the
        // difference would be -20.
        BigDecimal difference = my.subtract(op);
        rec.setDifference(difference);
        if (difference.signum() != 0 && ELIM_WITH_DIFF.contains(rec.getDiffMode())) {
            CheckRecord.Entry first = rec.getEntries().get(0);
            CheckRecord.Entry di = new CheckRecord.Entry();
            di.setDi(true);
            di.setMy(true);
            di.setDc(first.isDc());
            di.setTmplEntry(first.getTmplEntry());
            di.setEntryorg(first.getEntryorg());
            di.setEntrymycompany(first.getEntrymycompany());
            di.setEntrycompany(first.getEntrycompany());
            di.setEntrydebitaccout(first.getEntrydebitaccout());
            di.setEntrycreditaccout(first.getEntrycreditaccout());
            di.setValue(difference);
            rec.getEntries().add(di);
        }
        return rec;
    }

    /**
     * Copies one matched amount into a record entry. The organization always comes from the own
     * company without the my-company dimension. The my-company id is set only when the context
     * supports it. The account goes into the debit or the credit account field according to the
     * template entry's direction.
     */
    private static CheckRecord.Entry toEntry(ICheckContext ctx, Pair<ReportData, CheckTmpl.Entry> pair, boolean my) {
        String modelNum = ctx.getModel().p2;
        ReportData data = pair.p1;
        CheckRecord.Entry entry = new CheckRecord.Entry();
        entry.setData(data);
        entry.setMy(my);
        entry.setTmplEntry(pair.p2);
        entry.setDc(pair.p2.isDc());
        entry.setValue(data.getValue());
        entry.setEcValue(data.getEcValue());
        entry.setOcValue(data.getOcValue());
        entry.setEntryorg(MemberReader.findEntityMemberByNum(modelNum, data.getOwnCompany(false)).getId());
        if (ctx.isSpptMyCompany()) {
            entry.setEntrymycompany(memberId(modelNum, PresetConstant.MYCOMPANY_DIM, data.getMember(PresetConstant.MYCOMPANY_DIM)));
        }
        entry.setEntrycompany(memberId(modelNum, PresetConstant.INTERNALCOMPANY_DIM, data.getMember(PresetConstant.INTERNALCOMPANY_DIM)));
        long account = memberId(modelNum, PresetConstant.ACCOUNT_DIM, data.getMember(PresetConstant.ACCOUNT_DIM));
        if (pair.p2.isDc()) {
            entry.setEntrydebitaccout(account);
        } else {
            entry.setEntrycreditaccout(account);
        }
        return entry;
    }

    /**
     * A missing or empty number, or one the model does not hold, gives 0 instead of an id.
     */
    private static long memberId(String modelNum, String dim, String number) {
        if (number == null || number.isEmpty()) {
            return 0L;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, number);
        return node == null ? 0L : node.getId();
    }

    /**
     * The numbers of new records, by record id: the organization, the day and a running number in
     * the period.
     */
    public static Map<Long, String> batchQueryCheckNumber(ICheckContext ctx, Collection<CheckRecord> recs) {
        // Continues the highest numeric tail of the numbers already stored for the model,
        // scenario, year and period. The filter has no organization, so all organizations share
        // one sequence. Example: stored numbers ending "-00007" and "-12" give 12, so the new
        // records get 00013, 00014 and so on.
        CheckParam param = ctx.getCheckParam();
        QFilter filter = new QFilter("model", "=", param.getModel().p1);
        filter.and("scene", "=", param.getScene().p1);
        filter.and("year", "=", param.getYear().p1);
        filter.and("period", "=", param.getPeriod().p1);
        int seq = 0;
        for (DynamicObject held : QueryServiceHelper.query(CheckConstant.FORM_CHECKRECORD, "number", filter.toArray())) {
            String heldNumber = held.getString("number");
            String tail = heldNumber == null ? "" : heldNumber.substring(heldNumber.lastIndexOf('-') + 1);
            // Only tails of one to nine digits count, so parseInt cannot overflow. Null numbers
            // give an empty tail, which never matches.
            if (tail.matches("\\d{1,9}")) {
                seq = Math.max(seq, Integer.parseInt(tail));
            }
        }
        // The day is today's date in the default time zone of the server running the code.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Map<Long, String> numbers = new HashMap<>(recs.size());
        for (CheckRecord rec : recs) {
            // %05d pads to five digits, and longer sequences simply grow. Records are numbered in
            // the collection's iteration order.
            numbers.put(rec.getId(), String.format("DZ-%s-%s-%05d", ctx.getEntity().p2, day, ++seq));
        }
        return numbers;
    }

    /** The record as a bcm_checkrecord object with one entry row per amount. */
    public static DynamicObject buildCheckDynamicObject(ICheckContext ctx, CheckRecord rec, Map<Long, String> numbers) {
        // Builds the stored record: the number is taken from the map (null when the record's id is
        // missing), the status is unconfirmed, and one entry row is created per entry, difference
        // items included. The process comes from the first entry that has report data.
        CheckParam param = ctx.getCheckParam();
        String modelNum = ctx.getModel().p2;
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject(CheckConstant.FORM_CHECKRECORD);
        info.set("id", rec.getId());
        String number = numbers.get(rec.getId());
        rec.setNumber(number);
        info.set("number", number);
        info.set("model", param.getModel().p1);
        info.set("scene", param.getScene().p1);
        info.set("year", param.getYear().p1);
        info.set("period", param.getPeriod().p1);
        info.set("currency", rec.getCurrencyid());
        info.set("entity", rec.getEntityid());
        info.set("myentity", rec.getMyentityid());
        info.set("oppositeentity", rec.getOpentityid());
        info.set("checktmpl", rec.getTmpl().getId());
        info.set("elimtype", rec.getElimType());
        info.set("isautoelim", "1");
        info.set("diffmode", rec.getDiffMode());
        info.set("difference", rec.getDifference());
        info.set("status", CheckStatusEnum.UNCONFIRM.getValue());
        info.set("createtype", param.getCreateTypeEnum() == null ? null : param.getCreateTypeEnum().getValue());
        info.set("mark", "");
        ReportData anyData = rec.getEntries().stream().map(CheckRecord.Entry::getData).filter(Objects::nonNull).findFirst().orElse(null);
        if (anyData != null) {
            info.set("process", memberId(modelNum, PresetConstant.PROCESS_DIM, anyData.getMember(PresetConstant.PROCESS_DIM)));
        }
        DynamicObjectCollection rows = info.getDynamicObjectCollection("entryentity");
        for (CheckRecord.Entry entry : rec.getEntries()) {
            DynamicObject row = rows.addNew();
            long entryId = GlobalIdUtil.genGlobalLongId();
            // The generated entry id is written back to the entry, where
            // buildElimDataDynamicObject picks it up as checkrecordentry.
            entry.setEntryId(entryId);
            row.set("id", entryId);
            row.set("entryorg", entry.getEntryorg());
            row.set("entrymycompany", entry.getEntrymycompany());
            row.set("entrycompany", entry.getEntrycompany());
            row.set("entrydebitaccout", entry.getEntrydebitaccout());
            row.set("entrycreditaccout", entry.getEntrycreditaccout());
            // The amount goes into the debit or the credit column by entry direction, and the
            // other column gets zero.
            row.set("entrydebit", entry.isDc() ? entry.getValue() : BigDecimal.ZERO);
            row.set("entrycredit", entry.isDc() ? BigDecimal.ZERO : entry.getValue());
            row.set("isdiffitem", entry.isDi());
            row.set("merge", Boolean.FALSE);
            row.set("dc", entry.isDc());
            row.set("checktmplentry", entry.getTmplEntry() == null ? 0L : entry.getTmplEntry().getEntryId());
            row.set("entryyear", param.getYear().p1);
            row.set("entryperiod", param.getPeriod().p1);
            row.set("entryscene", param.getScene().p1);
            // The own-currency amount is put under my or counter company by the entry's side.
            row.set("entrymyecmoney", entry.isMy() ? entry.getEcValue() : BigDecimal.ZERO);
            row.set("entryopecmoney", entry.isMy() ? BigDecimal.ZERO : entry.getEcValue());
            row.set("entryocmoney", entry.getOcValue());
            ReportData data = entry.getData();
            // Difference items have no report data, so their dimension fields stay at their
            // defaults.
            if (data != null) {
                row.set("entryprocess", memberId(modelNum, PresetConstant.PROCESS_DIM, data.getMember(PresetConstant.PROCESS_DIM)));
                row.set("entrycurrency", memberId(modelNum, PresetConstant.CURRENCY_DIM, data.getMember(PresetConstant.CURRENCY_DIM)));
                row.set("entryaudittrail", memberId(modelNum, PresetConstant.AUDITTRIAL_DIM, data.getMember(PresetConstant.AUDITTRIAL_DIM)));
                row.set("entrychangetype", memberId(modelNum, PresetConstant.CHANGETYPE_DIM, data.getMember(PresetConstant.CHANGETYPE_DIM)));
                row.set("entrymultigaap", memberId(modelNum, PresetConstant.RULE_DIM, data.getMember(PresetConstant.RULE_DIM)));
                row.set("entrydatasort", memberId(modelNum, PresetConstant.DATASORT_DIM, data.getMember(PresetConstant.DATASORT_DIM)));
                // Only custom fields that the context maps to a dimension are filled.
                for (int i = 0; i < CheckConstant.PRESET_DIMFIELDS.size(); i++) {
                    String field = CheckConstant.PRESET_DIMFIELDS.get(i);
                    String dim = ctx.getFieldMapped().get(field);
                    if (dim != null) {
                        row.set("entry" + field, memberId(modelNum, dim, data.getMember(dim)));
                    }
                }
            }
        }
        return info;
    }

    /**
     * The head of the elimination of a record: in the record's organization (the common parent),
     * on the process of the template's elimination type (EJE when the model lacks it).
     */
    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, CheckRecord rec, long checkRecordId, String description) {
        // The head is created already audited, with the check-auto-created source and a fresh id.
        // The rows refer to that id in their "adjust" field and in their dseq numbering.
        CheckParam param = ctx.getCheckParam();
        String modelNum = ctx.getModel().p2;
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        head.set("id", GlobalIdUtil.genGlobalLongId());
        head.set("model", param.getModel().p1);
        head.set("scenario", param.getScene().p1);
        head.set("year", param.getYear().p1);
        head.set("period", param.getPeriod().p1);
        head.set("entity", rec.getEntityid());
        head.set("process", elimProcess(modelNum, rec.getElimType()).getNumber());
        head.set("status", RptAdjustStatusEnum.AUDIT.status());
        head.set("entrysource", EntrySourceEnum.CHECKAUTOCREATE.getValue());
        head.set("checkrecord", checkRecordId);
        head.set("description", description);
        head.set("linkagelinksource", 0L);
        return head;
    }

    /**
     * Falls back to the "EJE" process when the elimination type is unknown or the model lacks its
     * process member.
     */
    private static IDNumberTreeNode elimProcess(String modelNum, String elimType) {
        ElimTypeEnum type = ElimTypeEnum.getEnum(elimType);
        if (type != null) {
            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(modelNum, type.getNumber());
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                return node;
            }
        }
        return MemberReader.findProcessMemberByNum(modelNum, "EJE");
    }

    /**
     * The rows of the elimination of a record: each amount reversed on the other side, and the
     * difference item taking what keeps the elimination balanced. Row numbers (dseq) run per head.
     */
    public static DynamicObjectCollection buildElimDataDynamicObject(ICheckContext ctx, CheckRecord rec, DynamicObject head,
            String checkNumber, EntrySourceEnum source, Map<String, Integer> countMap) {
        CheckParam param = ctx.getCheckParam();
        String modelNum = ctx.getModel().p2;
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Entries with no or zero amount produce no elimination row.
        for (CheckRecord.Entry entry : rec.getEntries()) {
            BigDecimal value = entry.getValue();
            if (value == null || value.signum() == 0) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("id", GlobalIdUtil.genGlobalLongId());
            row.set("adjust", head.getLong("id"));
            row.set("model", param.getModel().p1);
            row.set("scenario", param.getScene().p1);
            row.set("year", param.getYear().p1);
            row.set("period", param.getPeriod().p1);
            // The row's process id is resolved from the process number set on the head.
            row.set("process", MemberReader.findProcessMemberByNum(modelNum, head.getString("process")).getId());
            row.set("currency", rec.getCurrencyid());
            row.set("entity", entry.getEntryorg());
            row.set("internalcompany", entry.getEntrycompany());
            row.set("mycompany", entry.getEntrymycompany());
            long account = entry.isDc() ? nz(entry.getEntrydebitaccout()) : nz(entry.getEntrycreditaccout());
            row.set("account", account);
            BigDecimal debit;
            BigDecimal credit;
            // The difference item's sign follows the first entry. If that entry's my flag equals
            // its debit flag the value is kept, and otherwise it is negated. A positive result
            // goes to debit and a negative one to credit as a positive amount. Example: difference
            // 20 with a first entry that is theirs and debit gives -20, so the row has credit 20.
            if (entry.isDi()) {
                CheckRecord.Entry first = rec.getEntries().get(0);
                BigDecimal signed = first.isMy() == first.isDc() ? value : value.negate();
                debit = signed.signum() > 0 ? signed : BigDecimal.ZERO;
                credit = signed.signum() < 0 ? signed.negate() : BigDecimal.ZERO;
            } else {
                // An ordinary amount is reversed: a debit-direction 100 becomes credit 100, and a
                // credit-direction 100 becomes debit 100.
                debit = entry.isDc() ? BigDecimal.ZERO : value;
                credit = entry.isDc() ? value : BigDecimal.ZERO;
            }
            row.set("debit", debit);
            row.set("credit", credit);
            ReportData data = entry.getData();
            if (data != null) {
                row.set("audittrail", memberId(modelNum, PresetConstant.AUDITTRIAL_DIM, data.getMember(PresetConstant.AUDITTRIAL_DIM)));
                row.set("changetype", memberId(modelNum, PresetConstant.CHANGETYPE_DIM, data.getMember(PresetConstant.CHANGETYPE_DIM)));
                row.set("multigaap", memberId(modelNum, PresetConstant.RULE_DIM, data.getMember(PresetConstant.RULE_DIM)));
                row.set("datasort", memberId(modelNum, PresetConstant.DATASORT_DIM, data.getMember(PresetConstant.DATASORT_DIM)));
            }
            String headKey = String.valueOf(head.getLong("id"));
            // countMap is kept by the caller across calls, keyed by head id. Rows of one head keep
            // counting 1, 2, 3 over every call that uses the same map.
            int seq = countMap.merge(headKey, 1, Integer::sum);
            row.set("dseq", String.valueOf(seq));
            // Each row carries the record's number as its group number, which ties the elimination
            // rows to the record.
            row.set("groupnum", checkNumber);
            row.set("checkrecordentry", entry.getEntryId());
            row.set("entrysource", source.getValue());
            rows.add(row);
        }
        return rows;
    }

    private static long nz(Long value) {
        return value == null ? 0L : value;
    }

    /** Each row's balance amount: debit less credit. */
    public static void resetAdjustBalance(long modelId, List<DynamicObject> heads, List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            BigDecimal debit = row.getBigDecimal("debit") == null ? BigDecimal.ZERO : row.getBigDecimal("debit");
            BigDecimal credit = row.getBigDecimal("credit") == null ? BigDecimal.ZERO : row.getBigDecimal("credit");
            row.set("summoney", debit.subtract(credit));
        }
    }

    /** Links each elimination row to the record entry it reverses (bcm_linkadjust_mapping). */
    public static void saveAdjustMapping(List<DynamicObject> rows) {
        // Rows without a record entry get no link, and the save happens only when at least one
        // link exists.
        List<DynamicObject> mappings = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (row.getLong("checkrecordentry") == 0L) {
                continue;
            }
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            mapping.set("model", row.getLong("model.id"));
            mapping.set("biztype", LinkAdjustMappingEnum.CHECK_RECORD.getBizType());
            mapping.set("linkid", row.getLong("checkrecordentry"));
            mapping.set("elim", row.getLong("adjust"));
            mapping.set("elimentry", row.getLong("id"));
            mappings.add(mapping);
        }
        if (!mappings.isEmpty()) {
            SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        }
    }
}
