// Stand-in for the host's JavaScript filter/transformer of a deployed connector: its rules and
// steps composed into one script (inside the code templates of its context), run on the message.
package com.solvelix.connect.server.transformers;

import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.model.message.SerializationType;
import com.solvelix.connect.donkey.server.channel.FilterTransformerResult;
import com.solvelix.connect.donkey.server.channel.components.FilterTransformer;
import com.solvelix.connect.donkey.server.channel.components.FilterTransformerException;
import com.solvelix.connect.model.Rule;
import com.solvelix.connect.model.Step;
import com.solvelix.connect.model.codetemplates.ContextType;
import com.solvelix.connect.server.builders.JavaScriptBuilder;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.userutil.ChannelMap;
import com.solvelix.connect.server.userutil.DestinationSet;
import com.solvelix.connect.server.userutil.SourceMap;
import com.solvelix.connect.server.util.GlobalChannelVariableStoreFactory;
import com.solvelix.connect.server.util.GlobalVariableStore;
import com.solvelix.connect.server.util.javascript.SolvelixContextFactory;
import com.solvelix.connect.userutil.ImmutableConnectorMessage;
import com.solvelix.connect.userutil.ResponseMap;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JavaScriptFilterTransformer implements FilterTransformer {

    private final SolvelixContextFactory factory;
    private final String channelId;
    private final String channelName;
    private final String connectorName;
    private final Map<String, Integer> destinationIdMap;
    private final String template;
    private final String script;

    /** template is the outbound template in its script form, or null. */
    public JavaScriptFilterTransformer(SolvelixContextFactory factory, String channelId, String channelName, String connectorName,
            Map<String, Integer> destinationIdMap, List<Rule> rules, List<Step> steps, SerializationType inbound,
            String template, SerializationType templateType, ContextType context) {
        this.factory = factory;
        this.channelId = channelId;
        this.channelName = channelName;
        this.connectorName = connectorName;
        this.destinationIdMap = destinationIdMap;
        this.template = template;
        StringBuilder body = new StringBuilder(switch (inbound) {
            case XML -> "msg = new XML(connectorMessage.getTransformedData());\n";
            case JSON -> "msg = JSON.parse(connectorMessage.getTransformedData());\n";
            default -> "msg = String(connectorMessage.getProcessedRawData() != null ? connectorMessage.getProcessedRawData() : connectorMessage.getRawData());\n";
        });
        if (template != null) {
            body.append(templateType == SerializationType.XML ? "tmp = new XML(template);\n"
                : templateType == SerializationType.JSON ? "tmp = JSON.parse(template);\n" : "tmp = template;\n");
        }
        StringBuilder filter = new StringBuilder(rules.isEmpty() ? "true" : "");
        for (int i = 1; i <= rules.size(); i++) {
            body.append("function filterRule").append(i).append("() {\n").append(rules.get(i - 1).getScript(true)).append("\n}\n");
            // The first rule's operator joins nothing.
            if (i > 1) filter.append(rules.get(i - 1).getOperator() == Rule.Operator.OR ? " || " : " && ");
            filter.append("(filterRule").append(i).append("() == true)");
        }
        body.append("function doFilter() { return (").append(filter).append("); }\nfunction doTransform() {\n");
        for (Step step : steps) body.append(step.getScript(true)).append('\n');
        // msg and tmp are left as text: XML as XML, objects and arrays as JSON.
        for (String name : new String[] { "msg", "tmp" }) {
            body.append("if (typeof ").append(name).append(" == 'xml') ").append(name).append(" = ").append(name).append(".toXMLString();\n")
                .append("else if (typeof ").append(name).append(" != 'undefined' && /^\\[object (Object|Array)\\]$/.test(Object.prototype.toString.call(")
                .append(name).append("))) ").append(name).append(" = JSON.stringify(").append(name).append(");\n");
        }
        body.append("}\nif (doFilter() == true) { doTransform(); return true; } else { return false; }");
        this.script = JavaScriptBuilder.generateScript(channelId, body.toString(), null, context);
    }

    @Override
    public FilterTransformerResult doFilterTransform(ConnectorMessage message) throws FilterTransformerException {
        Context cx = factory.enterContext();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable sealed = factory.getSealedSharedScope();
            Scriptable scope = cx.newObject(sealed);
            scope.setPrototype(sealed);
            scope.setParentScope(null);
            ImmutableConnectorMessage immutable = new ImmutableConnectorMessage(message, true, destinationIdMap);
            put(scope, "connectorMessage", immutable);
            put(scope, "sourceMap", new SourceMap(immutable.getSourceMap()));
            put(scope, "channelMap", new ChannelMap(immutable.getChannelMap(), immutable.getSourceMap()));
            put(scope, "connectorMap", immutable.getConnectorMap());
            put(scope, "responseMap", new ResponseMap(immutable.getResponseMap(), destinationIdMap));
            if (message.getMetaDataId() == 0) put(scope, "destinationSet", new DestinationSet(immutable));
            put(scope, "globalMap", GlobalVariableStore.getInstance().getVariables());
            put(scope, "globalChannelMap", GlobalChannelVariableStoreFactory.getInstance().get(channelId).getVariables());
            put(scope, "configurationMap", ConfigurationController.getInstance().getConfigurationMap());
            put(scope, "logger", LogManager.getLogger("js-connector"));
            put(scope, "channelId", channelId);
            put(scope, "channelName", channelName);
            put(scope, "connector", connectorName);
            put(scope, "template", template);
            Object accepted = cx.evaluateString(scope, script, channelName + " " + connectorName, 1, null);
            boolean filtered = !Context.toBoolean(accepted);
            return new FilterTransformerResult(filtered, filtered ? null : text(scope.get(template != null ? "tmp" : "msg", scope)));
        } catch (RuntimeException e) {
            throw new FilterTransformerException(e.getMessage(), e, e.getMessage());
        } finally {
            Context.exit();
        }
    }

    @Override
    public void dispose() {
    }

    private static void put(Scriptable scope, String name, Object value) {
        scope.put(name, scope, Context.javaToJS(value, scope));
    }

    private static String text(Object value) {
        return value == null || value == Scriptable.NOT_FOUND || value instanceof Undefined ? null : Context.toString(value);
    }
}
