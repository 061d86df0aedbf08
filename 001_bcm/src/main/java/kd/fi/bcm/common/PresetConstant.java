package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Numbers of the preset dimensions and of the preset members some of them start with.
 */
public class PresetConstant {

    /**
     * These are dimension numbers. IntrConstant maps the seller and buyer fields to ENTITY_DIM and
     * INTERNALCOMPANY_DIM.
     */
    public static final String ENTITY_DIM = "Entity";
    public static final String ACCOUNT_DIM = "Account";
    public static final String FY_DIM = "Year";
    public static final String PERIOD_DIM = "Period";
    public static final String SCENE_DIM = "Scenario";
    public static final String PROCESS_DIM = "Process";
    public static final String CURRENCY_DIM = "Currency";
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String CHANGETYPE_DIM = "ChangeType";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    /**
     * The rule dimension is numbered MultiGAAP.
     */
    public static final String RULE_DIM = "MultiGAAP";
    public static final String DATASORT_DIM = "DataSort";
    public static final String MYCOMPANY_DIM = "MyCompany";

    /** The root, the rate-account parent and the rate accounts (beginning of year, closing, average, user-defined, and their beginning-of-year variants). */
    public static final List<String> ACCOUNT_MEMS = Collections.unmodifiableList(Arrays.asList(
            "Account", "ExchangeRate", "BOYRate", "ClosingRate", "AverageRate", "UserdefinedRate",
            "BOYAverageRate", "BOYUserdefinedRate"));
    /** The root and the ending balance, the default change type. */
    public static final List<String> CHANGETYPE_MEMS = Collections.unmodifiableList(Arrays.asList(
            "ChangeType", "EndingBalance"));
    /** The root, the total, the default "none" member and the inner and outer company parents. */
    public static final List<String> INTERNALCOMPANY_MEMS = Collections.unmodifiableList(Arrays.asList(
            "InternalCompany", "ICTotal", "ICNone", "ICEntity", "ICOEntity"));
    /** The root and the default accounting rule. */
    public static final List<String> RULE_MEMS = Collections.unmodifiableList(Arrays.asList(
            "MultiGAAP", "PRCGAAP"));

    /**
     * Only static constants; the class is never instantiated.
     */
    private PresetConstant() {
    }
}
