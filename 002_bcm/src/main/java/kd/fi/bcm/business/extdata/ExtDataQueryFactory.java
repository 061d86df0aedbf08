/*
 * Picks the external data query service, using ExtMultiOrgQueryService for multi-org queries and
 * ExtDataQueryService otherwise, with a new instance on each call.
 */
package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.special.ExtMultiOrgQueryService;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public class ExtDataQueryFactory {

    public static IExtQueryService getQueryService(EdQueryComInfo queryComInfo){
        if(queryComInfo.isMultiOrg()){
            return new ExtMultiOrgQueryService();
        }else {
            return new ExtDataQueryService();
        }
    }
}
