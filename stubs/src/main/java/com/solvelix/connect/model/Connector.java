// Stand-in for the host's connector: the source (metaDataId 0) or one destination of a channel,
// with its transport's properties, its filter, transformer and response transformer.
package com.solvelix.connect.model;

import java.io.Serializable;

public class Connector implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Whether the connector receives (the source) or sends (a destination). */
    public enum Mode {
        SOURCE, DESTINATION
    }

    private Integer metaDataId;
    private String name;
    /** The transport's own settings; their class names the transport. */
    private Object properties;
    private Transformer transformer;
    private Transformer responseTransformer;
    private Filter filter;
    private String transportName;
    private Mode mode;
    private boolean enabled = true;
    private boolean waitForPrevious = true;

    public Integer getMetaDataId() {
        return metaDataId;
    }

    public void setMetaDataId(Integer metaDataId) {
        this.metaDataId = metaDataId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getProperties() {
        return properties;
    }

    public void setProperties(Object properties) {
        this.properties = properties;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public Transformer getResponseTransformer() {
        return responseTransformer;
    }

    public void setResponseTransformer(Transformer responseTransformer) {
        this.responseTransformer = responseTransformer;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public String getTransportName() {
        return transportName;
    }

    public void setTransportName(String transportName) {
        this.transportName = transportName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isWaitForPrevious() {
        return waitForPrevious;
    }
}
