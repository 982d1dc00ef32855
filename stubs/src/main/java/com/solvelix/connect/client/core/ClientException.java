/*
 * Stand-in for the engine host's client exception (the host is not available here).
 */
package com.solvelix.connect.client.core;

public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
