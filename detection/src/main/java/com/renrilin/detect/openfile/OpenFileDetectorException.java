package com.renrilin.detect.openfile;

/**
 * Thrown when an open-file detector cannot be started.
 */
public class OpenFileDetectorException extends Exception {

    /**
     * Only a message is kept; this class has no constructor that takes a cause.
     */
    public OpenFileDetectorException(String message) {
        super(message);
    }
}
