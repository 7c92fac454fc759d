// Stands in for the host platform's transaction entry point, on the stand-in's one shared connection.
package kd.bos.db.tx;

public class TX {
    /** Starts a transaction: statements until {@link TXHandle#close()} run inside it. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
