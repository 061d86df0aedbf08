package kd.fi.bcm.business.util;

/**
 * 币种工具
 */
public class CurrencyTool {

    private CurrencyTool() {
    }

    /**
     * Whether the currency member stands for another one that depends on the organisation (DC, EC,
     * PC) and so has to be translated before data is read or written.
     */
    public static boolean isTransCurrency(String currency) {
        // Plain equality on the constants, so a null currency gives false.
        return TransMemberUtil.DC.equals(currency) || TransMemberUtil.EC.equals(currency) || TransMemberUtil.PC.equals(currency);
    }
}
