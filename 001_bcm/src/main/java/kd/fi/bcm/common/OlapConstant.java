package kd.fi.bcm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Connecting to the cube of a model: the connection string and the credentials of the model's
 * OLAP data source (bcm_datasourceedit, referenced by the model).
 */
public class OlapConstant {

    private OlapConstant() {
    }

    /** The user and (stored) password of a data source. */
    public static class ConnectMsg {

        /**
         * Set only in the constructor, so a ConnectMsg never changes after it is built.
         */
        private final String username;
        private final String password;

        public ConnectMsg(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    /** The connection string of a cube; nested means opens and closes of the connection may nest. */
    public static String getConnectSerial(String cube, boolean isNestedOpenClose) {
        // For example, cube "M1" with nesting on gives "Catalog=M1;NestedOpenClose=true".
        return "Catalog=" + cube + ";NestedOpenClose=" + isNestedOpenClose;
    }

    /** The credentials of the data source of the model numbered cube; empty ones when it has none. */
    public static ConnectMsg getConnectMsg(String cube) {
        // The credentials come through the model's datasource reference, matched on the model
        // number. queryOne gives one row, or null if no model matches.
        DynamicObject row = QueryServiceHelper.queryOne("bcm_model",
                "datasource.username username, datasource.password password",
                new QFilter[] {new QFilter("number", "=", cube)});
        if (row == null) {
            // A model that is not found gives empty credentials rather than null, so callers need
            // no null check.
            return new ConnectMsg("", "");
        }
        String username = row.getString("username");
        String password = row.getString("password");
        // A null user or password also becomes "", for the same reason.
        return new ConnectMsg(username == null ? "" : username, password == null ? "" : password);
    }
}
