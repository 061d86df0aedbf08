package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Warnings about data collection formulas.
 */
public class FormulaMessage {

    private FormulaMessage() {
    }

    /** A profit-and-loss or cash-flow account taken for the current period in a year-to-date scenario. */
    public static String getYtdMseeage() {
        // The text is loaded by its key FormulaMessage_0 in fi-bcm-common.
        return ResManager.loadKDString("损益类或现金流量类科目在累计(YTD)情景下取本期(CurrentPeriod)数，取数结果可能不正确。",
                "FormulaMessage_0", "fi-bcm-common");
    }

    /** A profit-and-loss or cash-flow account taken year to date in a current-period scenario. */
    public static String getCurrentperiodMseeage() {
        // This is the mirror case of the message above, loaded under key FormulaMessage_1.
        return ResManager.loadKDString("损益类或现金流量类科目在本期(CurrentPeriods)情景下取累计(YTD)数，取数结果可能不正确。",
                "FormulaMessage_1", "fi-bcm-common");
    }
}
