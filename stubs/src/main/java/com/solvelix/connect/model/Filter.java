// Stand-in for the host's connector filter: its rules in order.
package com.solvelix.connect.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Rule> elements = new ArrayList<>();

    public List<Rule> getElements() {
        return elements;
    }

    /** The rules that run, in order. */
    public List<Rule> getEnabledElements() {
        List<Rule> enabled = new ArrayList<>();
        if (elements != null) {
            for (Rule rule : elements) {
                if (rule != null && rule.isEnabled()) enabled.add(rule);
            }
        }
        return enabled;
    }
}
