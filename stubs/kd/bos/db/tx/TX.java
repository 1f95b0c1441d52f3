package kd.bos.db.tx;

/** Stand-in for the host platform: begins or joins the thread's transaction. */
public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        return new TXHandle(CURRENT.get());
    }

    /** Always begins a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle(null);
    }

    public static TXHandle current() {
        return CURRENT.get();
    }
}
