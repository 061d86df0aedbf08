package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户服务
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The name of the user; the id itself when the user is unknown. */
    public static String getUsernameByUserid(Object userId) {
        // The id goes through its text, so a null or non-numeric id throws NumberFormatException.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name",
                new QFilter[] {new QFilter("id", QCP.equals, Long.valueOf(String.valueOf(userId)))});
        return user == null ? String.valueOf(userId) : user.getString("name");
    }
}
