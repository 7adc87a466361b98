package md.cts.moldsign.clientcardmanager.models;

/**
 * The outcome of a background card operation: the message to show and its status, 1 for success
 * and 0 for failure.
 */
public class ProgressBarModel {

    private final String message;
    private final int status;

    /**
     * ProgressBarDialog shows any status other than 1 as an error.
     */
    public ProgressBarModel(String message, int status) {
        this.message = message;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
