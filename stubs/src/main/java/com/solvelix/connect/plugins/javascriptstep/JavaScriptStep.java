// Stand-in for the host's JavaScript transformer step: a step whose script is written by hand.
package com.solvelix.connect.plugins.javascriptstep;

import com.solvelix.connect.model.Step;

public class JavaScriptStep extends Step {

    private static final long serialVersionUID = 1L;

    private String script;

    public void setScript(String script) {
        this.script = script;
    }

    @Override
    public String getType() {
        return "JavaScript";
    }

    @Override
    public String getScript(boolean loadFiles) {
        return script;
    }
}
