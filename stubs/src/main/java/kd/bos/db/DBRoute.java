// Stands in for the host platform's database route. The stand-in has one database, so a route is only a name.
package kd.bos.db;

public class DBRoute {
    private DBRoute() { }

    public static DBRoute of(String name) { return new DBRoute(); }
}
