// Stand-in for the host platform's database route; every route reaches the one database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute permission = new DBRoute("permission");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
