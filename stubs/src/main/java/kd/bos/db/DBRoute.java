// Stands in for the host platform's database route. The stand-in has one database, so a route is only a name.
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) { this.name = name; }

    public static DBRoute of(String name) { return new DBRoute(name); }

    public String getRouteKey() { return name; }

    @Override
    public String toString() { return name; }
}
