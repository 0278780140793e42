// Small replacement for Fast Android Networking's request error.
package com.androidnetworking.error;

/**
 * Lacks the library's error code, body and detail getters.
 */
public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
