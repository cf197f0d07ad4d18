/*
 * Stores a database instance name per thread, copied to child threads created after it is set, for
 * later reads on that thread.
 */
package co.prirato.atm.datasources;

public final class DBContextHolder {

    private static final InheritableThreadLocal<String> contextHolder = new InheritableThreadLocal<>();

    private DBContextHolder () {
    }

    public static void setDbInstance (final String dbInstance) {
        // The null check runs only when the JVM enables assertions.
        assert dbInstance != null;
        contextHolder.set(dbInstance);
    }

    public static String getDBInstance () {
        return contextHolder.get();
    }

    public static void clearDbInstance () {
        contextHolder.remove();
    }

}
