package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.DynUtils;

/**
 * A detail row (bcm_rptadjustdata) taken for the balance check: its group number, row type,
 * amounts and the members of its spread dimensions keyed by field (e.g. "entity").
 */
public class AdjustDataCheckBM implements IAdjustDataModel {

    private final String groumnum;
    private final String entryrowtype;
    private final BigDecimal debit;
    private final BigDecimal credit;
    private final BigDecimal cvtbeforedebit;
    private final BigDecimal cvtbeforecredit;
    private final boolean defaultcurrency;
    private final Map<String, Object> spreadMembEntry = new HashMap<>(16);

    /**
     * @param adjustData the detail row
     * @param spreadFields the fields of the spread dimensions whose member ids are kept
     */
    public AdjustDataCheckBM(DynamicObject adjustData, Iterable<String> spreadFields) {
        // Values are read once here; later changes to the detail row are not seen.
        this.groumnum = adjustData.getString("groupnum");
        this.entryrowtype = adjustData.getString("entryrowtype");
        this.debit = adjustData.getBigDecimal("debit");
        this.credit = adjustData.getBigDecimal("credit");
        // Amounts before conversion are kept beside the converted ones so a check can sum either.
        this.cvtbeforedebit = adjustData.getBigDecimal("cvtbeforedebit");
        this.cvtbeforecredit = adjustData.getBigDecimal("cvtbeforecredit");
        this.defaultcurrency = adjustData.getBoolean("isdefaultcurrency");
        for (String field : spreadFields) {
            // Each field keeps its member's base id; a field named twice in spreadFields keeps one
            // entry.
            spreadMembEntry.put(field, DynUtils.getBaseId(adjustData, field));
        }
    }

    public String getGroumnum() {
        return groumnum;
    }

    /**
     * The map is returned itself, so a caller's changes show here.
     */
    public Map<String, Object> getSpreadMembEntry() {
        return spreadMembEntry;
    }

    @Override
    public String getEntryrowtype() {
        return entryrowtype;
    }

    @Override
    public BigDecimal getDebit() {
        return debit;
    }

    @Override
    public BigDecimal getCredit() {
        return credit;
    }

    @Override
    public BigDecimal getCvtbeforedebit() {
        return cvtbeforedebit;
    }

    @Override
    public BigDecimal getCvtbeforecredit() {
        return cvtbeforecredit;
    }

    @Override
    public boolean isdefaultcurrency() {
        return defaultcurrency;
    }
}
