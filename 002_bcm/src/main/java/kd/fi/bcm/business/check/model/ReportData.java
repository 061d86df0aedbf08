package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.PresetConstant;

/**
 * One reported amount taking part in a reconciliation: its cube row (members by dimension), the
 * amount, the amounts in the entity and original currencies, and those currencies.
 */
public class ReportData {

    private final Row row;
    private BigDecimal value;
    private BigDecimal ecValue = BigDecimal.ZERO;
    private BigDecimal ocValue = BigDecimal.ZERO;
    private String tc;
    private String ec;

    /** {@code fieldMapped} (custom field to dimension) is not kept: the members are read by dimension. */
    public ReportData(Row row, Map<String, String> fieldMapped) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }

    /** The member of a dimension in the row. */
    public String getMember(String dimNumber) {
        // A dimension the row has no column for gives null rather than a failure, so callers must
        // handle a missing member.
        return row.getColIndex(dimNumber) < 0 ? null : row.getString(dimNumber);
    }

    /** The company the amount belongs to: my company, else the entity without its parent part. */
    public String getOwnCompany(boolean spptMyCompany) {
        String own = spptMyCompany ? getMember(PresetConstant.MYCOMPANY_DIM) : getMember(PresetConstant.ENTITY_DIM);
        if (own != null && own.contains("_")) {
            // Only the part after the first underscore is kept: "P1_E2" gives "E2", and "A_B_C"
            // gives "B_C". A member without an underscore is returned as it is, and null stays
            // null.
            own = own.substring(own.indexOf('_') + 1);
        }
        return own;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getEcValue() {
        return ecValue;
    }

    public void setEcValue(BigDecimal ecValue) {
        // Null is stored as zero, so the entity and original currency amounts are never null. The
        // amount itself (value) may still be null.
        this.ecValue = ecValue == null ? BigDecimal.ZERO : ecValue;
    }

    public BigDecimal getOcValue() {
        return ocValue;
    }

    public void setOcValue(BigDecimal ocValue) {
        this.ocValue = ocValue == null ? BigDecimal.ZERO : ocValue;
    }

    /** The currency the amount is in. */
    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    /** The own currency of the company of the amount. */
    public String getEc() {
        return ec;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }
}
