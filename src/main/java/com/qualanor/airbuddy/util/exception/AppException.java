/*
 * Checked exception for application errors, with an optional detail message.
 */
package com.qualanor.airbuddy.util.exception;

public class AppException extends Exception {
    public AppException() {
        super();
    }

    public AppException(final String detailMessage) {
        super(detailMessage);
    }

}
