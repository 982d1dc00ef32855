// Stand-in for the host's failure of a filter/transformer script.
package com.solvelix.connect.donkey.server.channel.components;

public class FilterTransformerException extends Exception {

    private static final long serialVersionUID = 1L;

    public FilterTransformerException(String message, Throwable cause, String formattedError) {
        super(message, cause);
    }
}
