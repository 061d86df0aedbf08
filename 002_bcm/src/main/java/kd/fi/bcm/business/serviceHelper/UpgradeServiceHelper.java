/*
 * Copies permission grants in perm_userfunc from an old page and permission item to a new page and
 * permission item. Each row found for the old pair is copied with the same user, object entity,
 * object id and app id, unless the new grant is already stored. All new rows are saved in one
 * batch after the loop. The number of grants added is logged, and the watch started at the
 * beginning measures the time taken.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 升级服务帮助类
 */
public class UpgradeServiceHelper {

    private static final String USER_FUNC = "perm_userfunc";

    private UpgradeServiceHelper() {
    }

    /**
     * Gives the new permission item of the new page to everyone who holds the old permission item
     * of the old page, on the same objects and applications.
     */
    public static void doUpgrade(WatchLogger logger, String newPermItemId, String newPage, String oldPermItemId, String oldPage) {
        logger.startWatch();
        List<DynamicObject> grants = new ArrayList<>();
        for (DynamicObject old : QueryServiceHelper.query(USER_FUNC, "user,objentity,objid,appid",
                new QFilter[] {new QFilter("entitynum", QCP.equals, oldPage), new QFilter("permitem", QCP.equals, oldPermItemId)})) {
            // The check matches every key field of the target grant, so a grant that is already
            // stored is not saved again and a second run adds nothing.
            boolean exists = QueryServiceHelper.exists(USER_FUNC, new QFilter[] {new QFilter("user", QCP.equals, old.getLong("user")),
                    new QFilter("objentity", QCP.equals, old.getString("objentity")), new QFilter("objid", QCP.equals, old.getLong("objid")),
                    new QFilter("appid", QCP.equals, old.getString("appid")), new QFilter("entitynum", QCP.equals, newPage),
                    new QFilter("permitem", QCP.equals, newPermItemId)});
            if (exists) {
                continue;
            }
            // A new row carries only the copied keys and the new page and item.
            DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(USER_FUNC);
            grant.set("user", old.getLong("user"));
            grant.set("objentity", old.getString("objentity"));
            grant.set("objid", old.getLong("objid"));
            grant.set("appid", old.getString("appid"));
            grant.set("entitynum", newPage);
            grant.set("permitem", newPermItemId);
            grants.add(grant);
        }
        // Nothing is saved when no grant is missing; otherwise a single save call writes them all.
        if (!grants.isEmpty()) {
            SaveServiceHelper.save(grants.toArray(new DynamicObject[0]));
        }
        // The count is that of the grants added, so 0 means every holder already had the new
        // grant.
        logger.infoEnd(String.format("upgrade %s/%s from %s/%s: %d grants", newPage, newPermItemId, oldPage, oldPermItemId, grants.size()));
    }
}
