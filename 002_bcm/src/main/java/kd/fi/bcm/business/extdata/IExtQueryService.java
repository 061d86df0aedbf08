/*
 * Contract for services that build result rows from result metadata and combined query
 * information.
 */
package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public interface IExtQueryService {

    EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo);

}
