// Stand-in for the host's kinds of stored message content.
package com.solvelix.connect.donkey.model.message;

public enum ContentType {
    RAW, PROCESSED_RAW, TRANSFORMED, ENCODED, RESPONSE_TRANSFORMED
}
