// Stand-in for the host's script-facing response: what a response transformer reads and sets.
package com.solvelix.connect.userutil;

public class Response {

    private Status status;
    private String message;
    private String statusMessage;
    private String error;

    public Response(Status status, String message, String statusMessage, String error) {
        this.status = status;
        this.message = message;
        this.statusMessage = statusMessage;
        this.error = error;
    }

    /** The script-facing copy of an engine response. */
    public Response(com.solvelix.connect.donkey.model.message.Response response) {
        this(response.getStatus() == null ? null : Status.valueOf(response.getStatus().name()), response.getMessage(),
            response.getStatusMessage(), response.getError());
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
