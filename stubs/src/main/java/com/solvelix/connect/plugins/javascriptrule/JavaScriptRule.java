// Stand-in for the host's JavaScript filter rule: a rule whose script is written by hand.
package com.solvelix.connect.plugins.javascriptrule;

import com.solvelix.connect.model.Rule;

public class JavaScriptRule extends Rule {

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
