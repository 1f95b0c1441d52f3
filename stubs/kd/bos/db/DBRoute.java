package kd.bos.db;

/** Stand-in for the host platform: a database route; the stand-in has one database. */
public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
