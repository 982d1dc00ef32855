// Stand-in for the host's read-only view of a response, as response transformers see it.
package com.solvelix.connect.server.userutil;

import com.solvelix.connect.userutil.Response;
import com.solvelix.connect.userutil.Status;

public class ImmutableResponse {

    private final Response response;

    public ImmutableResponse(Response response) {
        this.response = response;
    }

    public String getMessage() {
        return response.getMessage();
    }

    public Status getStatus() {
        return response.getStatus();
    }

    public String getStatusMessage() {
        return response.getStatusMessage();
    }

    public String getError() {
        return response.getError();
    }
}
