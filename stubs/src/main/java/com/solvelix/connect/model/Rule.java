// Stand-in for the host's filter rule: one element of a connector's filter, named, enabled or
// not, joined to the rules before it by its operator; each kind of rule builds its own script.
package com.solvelix.connect.model;

import java.io.Serializable;

public abstract class Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How a rule joins the result of the rules before it. */
    public enum Operator {
        AND, OR
    }

    private String name;
    private String sequenceNumber;
    private boolean enabled = true;
    private Operator operator;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Operator getOperator() {
        return operator;
    }

    /** The kind of rule, as the editors name it, e.g. "JavaScript". */
    public abstract String getType();

    /** The body of the function that answers whether the message passes this rule. */
    public abstract String getScript(boolean loadFiles);
}
