// Stand-in for the host's failure of a filter/transformer script.
package com.solvelix.connect.donkey.server.channel.components;

public class FilterTransformerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String formattedError;

    public FilterTransformerException(String message, Throwable cause, String formattedError) {
        super(message, cause);
        this.formattedError = formattedError;
    }

    public String getFormattedError() {
        return formattedError;
    }
}
