package kd.fi.bcm.common;

/**
 * Constants of intercompany-trade templates: the seller and buyer pseudo-fields every template
 * has (ids that no stored field takes) and the extension-model fields they stand for.
 */
public class IntrConstant {

    /**
     * Negative ids cannot clash with stored field ids. Each reference id is its field id less 10:
     * -1 gives -11, and -2 gives -12.
     */
    public static final Long SELL_FIELD_ID = -1L;
    public static final Long SELL_FIELD_REF_ID = -11L;
    public static final Long BUY_FIELD_ID = -2L;
    public static final Long BUY_FIELD_REF_ID = -12L;
    /** The extension-model field of the seller org. */
    public static final String FIELD_ORG_NUMBER = PresetConstant.ENTITY_DIM;
    /** The extension-model field of the buyer (intercompany) org. */
    public static final String FIELD_IC_NUMBER = PresetConstant.INTERNALCOMPANY_DIM;

    private IntrConstant() {
    }
}
