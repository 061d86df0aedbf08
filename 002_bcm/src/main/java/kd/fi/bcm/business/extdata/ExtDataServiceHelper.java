package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * Reads and writes extension data.
 */
public class ExtDataServiceHelper {

    private ExtDataServiceHelper() {
    }

    /**
     * Each call makes a new result set and runs the query at once to fill it.
     */
    public static EDResultSet queryData(EdQueryComInfo queryComInfo) {
        EDResultSet rs = new EDResultSet();
        rs.populate(queryComInfo);
        return rs;
    }

    /**
     * Saves the new rows and the updated rows of the command.
     *
     * @return the ids given to the new rows
     */
    public static long[] saveData(EDSaveComInfo saveComInfo) {
        // A new save service is created for every call.
        return new ExtDataSaveService().saveData(saveComInfo);
    }
}
