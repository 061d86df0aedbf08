// Stand-in for the host platform's database route: every route leads to the one store.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
