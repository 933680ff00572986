package com.landicorp.android.eptapi.exception;

/**
 * A request could not reach the terminal service, or the service failed to answer it.
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
