package self.research.ontology.common.db.sql;

import java.security.SecureRandom;

/** Ids for stored rows. */
public final class Ids {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Ids() {
    }

    /** A new unique id of 24 hex digits: 8 for the time in seconds, 16 random. */
    public static String newObjectId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000 & 0xffffffffL, RANDOM.nextLong());
    }
}
