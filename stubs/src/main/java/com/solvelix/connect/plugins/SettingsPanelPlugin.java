/*
 * Stand-in for the engine host's client settings plug-in (the host is not available here): a plug-in
 * that adds one tab to the Settings view and reads and writes its server plug-in's properties through
 * GET/PUT /extensions/{pluginPointName}/properties.
 */
package com.solvelix.connect.plugins;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.client.ui.PlatformUI;

import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class SettingsPanelPlugin {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String name;

    public SettingsPanelPlugin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract AbstractSettingsPanel getSettingsPanel();

    public abstract String getPluginPointName();

    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    public Properties getPropertiesFromServer() throws ClientException {
        Response response = properties().request(MediaType.APPLICATION_JSON).get();
        Properties properties = new Properties();
        try {
            properties.putAll(JSON.readValue(body(response), new TypeReference<Map<String, String>>() { }));
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException(e);
        }
        return properties;
    }

    public void setPropertiesToServer(Properties properties) throws ClientException {
        try {
            body(properties().request(MediaType.APPLICATION_JSON).put(Entity.json(JSON.writeValueAsString(properties))));
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    private WebTarget properties() {
        return PlatformUI.SOLVELIX_FRAME.solvelixClient.api()
                .path("extensions").path(getPluginPointName()).path("properties");
    }

    /** The body of a 2xx answer; any other answer throws with the status and body. */
    private String body(Response response) throws ClientException {
        String body = response.hasEntity() ? response.readEntity(String.class) : "";
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            throw new ClientException("The server answered " + response.getStatus() + " for the "
                    + getPluginPointName() + " properties: " + body);
        }
        return body;
    }
}
