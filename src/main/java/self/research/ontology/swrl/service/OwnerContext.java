package self.research.ontology.swrl.service;

/** The rule owner of the request being served on the current thread. */
public final class OwnerContext {

    private static final ThreadLocal<String> OWNER = new ThreadLocal<>();

    private OwnerContext() {
    }

    public static void set(String owner) {
        OWNER.set(owner);
    }

    /** The current owner, or null when none is set. */
    public static String get() {
        return OWNER.get();
    }

    public static void clear() {
        OWNER.remove();
    }
}
