// Stand-in for the host platform's function permission service. In the stand-in the permission
// items granted are rows of perm_userfunc (user, the entity of the object, the object, application,
// the entity of the function and the permission item); 1 when granted, else 0.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static int checkPermission(long userId, String orgViewEntity, long orgId, String appId, String entityNum,
            String permItemId) {
        boolean granted = QueryServiceHelper.exists("perm_userfunc", new QFilter[] {
                new QFilter("user", QCP.equals, userId), new QFilter("objentity", QCP.equals, orgViewEntity),
                new QFilter("objid", QCP.equals, orgId), new QFilter("appid", QCP.equals, appId),
                new QFilter("entitynum", QCP.equals, entityNum), new QFilter("permitem", QCP.equals, permItemId)});
        return granted ? 1 : 0;
    }
}
