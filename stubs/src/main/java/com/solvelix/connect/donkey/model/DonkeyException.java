// Stand-in for the host's message engine exception: a message could not be read, run or written.
package com.solvelix.connect.donkey.model;

public class DonkeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public DonkeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
