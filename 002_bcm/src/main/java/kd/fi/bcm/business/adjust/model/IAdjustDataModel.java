package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

/**
 * The amounts of one adjustment detail row used by the balance check.
 */
public interface IAdjustDataModel {

    /**
     * The row type: blank for an entered row, otherwise a generated difference row.
     */
    String getEntryrowtype();

    BigDecimal getDebit();

    BigDecimal getCredit();

    /**
     * Generated rows of common templates set both of these to zero, with isdefaultcurrency true.
     */
    BigDecimal getCvtbeforedebit();

    BigDecimal getCvtbeforecredit();

    boolean isdefaultcurrency();
}
