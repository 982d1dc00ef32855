// Stand-in for the host's configuration map entry: a value and its comment.
package com.solvelix.connect.util;

import java.io.Serializable;

public class ConfigurationProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String comment;

    public String getValue() {
        return value;
    }

    public String getComment() {
        return comment;
    }
}
