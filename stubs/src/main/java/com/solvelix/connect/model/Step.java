// Stand-in for the host's transformer step: one element of a transformer, named, enabled or
// not; each kind of step builds its own script.
package com.solvelix.connect.model;

import java.io.Serializable;

public abstract class Step implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String sequenceNumber;
    private boolean enabled = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The kind of step, as the editors name it, e.g. "JavaScript". */
    public abstract String getType();

    /** The code this step runs inside the transformer. */
    public abstract String getScript(boolean loadFiles);
}
