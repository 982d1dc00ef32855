// Stand-in for the host's channel: its id, name and revision, its source and destination
// connectors, its four scripts, its settings, and the export data (metadata and tags) it carries
// when it is saved or exported.
package com.solvelix.connect.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Integer nextMetaDataId;
    private String name;
    private String description;
    private Integer revision;
    private Connector sourceConnector;
    private List<Connector> destinationConnectors = new ArrayList<>();
    private String preprocessingScript;
    private String postprocessingScript;
    private String deployScript;
    private String undeployScript;
    private ChannelProperties properties;
    private ChannelExportData exportData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public Connector getSourceConnector() {
        return sourceConnector;
    }

    public void setSourceConnector(Connector sourceConnector) {
        this.sourceConnector = sourceConnector;
    }

    public List<Connector> getDestinationConnectors() {
        return destinationConnectors;
    }

    public String getPreprocessingScript() {
        return preprocessingScript;
    }

    public void setPreprocessingScript(String preprocessingScript) {
        this.preprocessingScript = preprocessingScript;
    }

    public ChannelProperties getProperties() {
        return properties;
    }

    public void setProperties(ChannelProperties properties) {
        this.properties = properties;
    }

    public ChannelExportData getExportData() {
        return exportData;
    }

    public void setExportData(ChannelExportData exportData) {
        this.exportData = exportData;
    }

    /** A channel read from XML or JSON without destinations still has a list to work on. */
    private Object readResolve() {
        if (destinationConnectors == null) {
            destinationConnectors = new ArrayList<>();
        }
        return this;
    }
}
