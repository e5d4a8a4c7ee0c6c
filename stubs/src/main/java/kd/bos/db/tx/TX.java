/*
 * Stand-in for the host platform class kd.bos.db.tx.TX: opens transaction scopes (see TXHandle).
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
