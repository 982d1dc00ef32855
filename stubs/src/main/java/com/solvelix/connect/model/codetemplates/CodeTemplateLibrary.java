// Stand-in for the host's code template library: a named group of code templates (held as id
// references), enabled or disabled per channel, optionally for new channels too.
package com.solvelix.connect.model.codetemplates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CodeTemplateLibrary implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Integer revision;
    private Calendar lastModified;
    private String description;
    private boolean includeNewChannels;
    private Set<String> enabledChannelIds = new LinkedHashSet<>();
    private Set<String> disabledChannelIds = new LinkedHashSet<>();
    private List<CodeTemplate> codeTemplates = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public Calendar getLastModified() {
        return lastModified;
    }

    public void setLastModified(Calendar lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isIncludeNewChannels() {
        return includeNewChannels;
    }

    public Set<String> getEnabledChannelIds() {
        return enabledChannelIds;
    }

    public Set<String> getDisabledChannelIds() {
        return disabledChannelIds;
    }

    public List<CodeTemplate> getCodeTemplates() {
        return codeTemplates;
    }

    public void setCodeTemplates(List<CodeTemplate> codeTemplates) {
        this.codeTemplates = codeTemplates;
    }

    /** A library read from XML or JSON with empty or null lists still has them to work on. */
    private Object readResolve() {
        if (enabledChannelIds == null) {
            enabledChannelIds = new LinkedHashSet<>();
        }
        if (disabledChannelIds == null) {
            disabledChannelIds = new LinkedHashSet<>();
        }
        if (codeTemplates == null) {
            codeTemplates = new ArrayList<>();
        }
        return this;
    }
}
