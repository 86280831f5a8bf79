package self.research.ontology.swrl.service;

/** Thrown when the execution gate refuses a job; says why and when to try again. */
public class SwrlBusyException extends RuntimeException {

    private final String code;
    private final int retryAfterSeconds;

    public SwrlBusyException(String code, int retryAfterSeconds, String message) {
        super(message);
        this.code = code;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public String getCode() {
        return code;
    }

    public int getRetryAfterSeconds() {
        return retryAfterSeconds;
    }
}
