/*
 * Checked exception that carries only a message string and adds no behavior.
 */
package com.renrilin.detect;

public class InvalidOSDetectionException extends Exception {
    private static final long serialVersionUID = -6776370683614044493L;

    public InvalidOSDetectionException(String message) {
        super(message);
    }
}
