package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 公共字段: the modifier and the time of the change on a row about to be saved.
 */
public class CommonSqlMsgUtil {

    private CommonSqlMsgUtil() {
    }

    /**
     * Only the fields the row's type has are set, so rows without modifier or modifytime are left
     * as they are. The request's user id must parse as a long.
     */
    public static void modifi(DynamicObject obj) {
        if (obj.containsProperty("modifier")) {
            obj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        }
        if (obj.containsProperty("modifytime")) {
            obj.set("modifytime", new Date());
        }
    }
}
