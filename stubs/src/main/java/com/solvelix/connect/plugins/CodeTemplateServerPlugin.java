// Stand-in for the host's code template plug-in: told, on the saving thread, when a code template
// library or a code template is saved or removed.
package com.solvelix.connect.plugins;

import com.solvelix.connect.model.ServerEventContext;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;

public interface CodeTemplateServerPlugin {

    String getPluginPointName();

    void start();

    void stop();

    void save(CodeTemplateLibrary library, ServerEventContext context);

    void remove(CodeTemplateLibrary library, ServerEventContext context);

    void save(CodeTemplate template, ServerEventContext context);

    void remove(CodeTemplate template, ServerEventContext context);
}
