/*
 * Stand-in for the host platform class kd.bos.db.DBRoute: the name of a database route. All routes lead to
 * the one embedded database of the stand-in.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
