package io.github.meltero.realmshard.live;

/**
 * Error carrying a stable public `code`. The message adds detail after the
 * code.
 */
public class LiveException extends Exception {
    public final String code;

    /**
     * The message reads "code: message"; code stays separate for matching.
     */
    public LiveException(String code, String message) {
        super(code + ": " + message);
        this.code = code;
    }
}
