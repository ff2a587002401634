// Part of the Flutter stand-in: what the Dart side got back from one call of callFromDart.
package io.flutter.embedding.engine.dart;

public final class DartReply {
    private volatile boolean done;
    private volatile boolean notImplemented;
    private volatile boolean error;
    private volatile Object result;
    private volatile String errorCode;
    private volatile String errorMessage;
    private volatile Object errorDetails;

    /**
     * The envelope is null for not implemented, a one-element array for success, or {code,
     * message, details} for an error; a second fill throws.
     */
    synchronized void fill(Object envelope) {
        if (done) throw new IllegalStateException("Reply already submitted");
        if (envelope == null) {
            notImplemented = true;
        } else {
            Object[] parts = (Object[]) envelope;
            if (parts.length == 1) {
                result = parts[0];
            } else {
                error = true;
                errorCode = (String) parts[0];
                errorMessage = (String) parts[1];
                errorDetails = parts[2];
            }
        }
        done = true;
    }

    public boolean isDone() { return done; }

    public boolean isSuccess() { return done && !error && !notImplemented; }

    public boolean isError() { return error; }

    public boolean isNotImplemented() { return notImplemented; }

    public Object getResult() { return result; }

    public String getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }

    public Object getErrorDetails() { return errorDetails; }

    @Override
    public String toString() {
        if (!done) return "pending";
        if (notImplemented) return "notImplemented";
        return error ? "error(" + errorCode + ", " + errorMessage + ")" : "success(" + result + ")";
    }
}
