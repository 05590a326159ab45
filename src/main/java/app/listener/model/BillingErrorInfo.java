/*
 * Immutable holder of one failure message, set once in the constructor and only read afterwards.
 */
package app.listener.model;

/** Why a billing call failed. */
public class BillingErrorInfo {
    private final String message;

    public BillingErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
