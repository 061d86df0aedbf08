package kd.fi.bcm.business.bizrule.extendscript.util;

import java.util.Collection;

import kd.fi.bcm.business.extdata.ExtDataSaveService;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;

/**
 * Writes the deletions a business rule made to extension data.
 */
public class ExtendService {

    private ExtendService() {
    }

    /** Deletes the rows by id within the model and dimensions of the save command. */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveInfo) {
        // A new save service is used for every call.
        return new ExtDataSaveService().deleteDataBySaveInfo(pkIds, saveInfo);
    }
}
