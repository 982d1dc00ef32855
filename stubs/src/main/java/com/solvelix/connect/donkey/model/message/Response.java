// Stand-in for the host's response of a destination: status, message and what went wrong.
package com.solvelix.connect.donkey.model.message;

import java.io.Serializable;

public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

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

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    @Override
    public String toString() {
        return message;
    }
}
