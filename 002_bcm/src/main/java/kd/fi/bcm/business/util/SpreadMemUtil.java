package kd.fi.bcm.business.util;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Members chosen on a report's sheet.
 */
public class SpreadMemUtil {

    private SpreadMemUtil() {
    }

    /**
     * The member number the sheet's page, viewpoint or filter dimensions hold for the dimension
     * (the first member, in that order); empty when none holds it.
     */
    public static String getMemFromFilter(SpreadManager spreadManager, String dimNumber) {
        // Missing inputs give "", the same as a dimension with no member.
        if (spreadManager == null || spreadManager.getFilter() == null || dimNumber == null) {
            return "";
        }
        return spreadManager.getFilter().getDimMember(dimNumber);
    }
}
