// Stand-in for the host's script builder: a script body wrapped in doScript, after the code
// templates that load in that context for that channel.
package com.solvelix.connect.server.builders;

import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;
import com.solvelix.connect.model.codetemplates.ContextType;
import com.solvelix.connect.server.controllers.CodeTemplateController;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.util.CodeTemplateUtil;

import java.util.HashMap;
import java.util.Map;

public final class JavaScriptBuilder {

    private JavaScriptBuilder() {
    }

    /**
     * The templates' code, each on its own lines, then the script as the body of doScript, which
     * is called last. A null channel loads every library; the type binding has no use here.
     */
    public static String generateScript(String channelId, String script, Object typeBinding, ContextType context) {
        StringBuilder builder = new StringBuilder();
        try {
            CodeTemplateController controller = ControllerFactory.getFactory().createCodeTemplateController();
            Map<String, CodeTemplate> templates = new HashMap<>();
            for (CodeTemplate template : controller.getCodeTemplates(null)) templates.put(template.getId(), template);
            for (CodeTemplateLibrary library : controller.getLibraries(null, false)) {
                boolean enabled = channelId == null || library.getEnabledChannelIds().contains(channelId)
                    || (library.isIncludeNewChannels() && !library.getDisabledChannelIds().contains(channelId));
                if (!enabled) continue;
                for (CodeTemplate member : library.getCodeTemplates()) {
                    CodeTemplate template = templates.get(member.getId());
                    if (template != null && template.isAddToScripts() && template.getContextSet() != null
                        && template.getContextSet().contains(context) && template.getCode() != null) {
                        builder.append(CodeTemplateUtil.stripDocumentation(template.getCode())).append('\n');
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The code templates couldn't be read: " + e.getMessage(), e);
        }
        return builder.append("function doScript() {\n").append(script).append(" \n}\ndoScript();").toString();
    }
}
