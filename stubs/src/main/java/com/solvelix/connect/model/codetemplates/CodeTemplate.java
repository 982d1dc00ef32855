// Stand-in for the host's code template: named code, available in a set of contexts. In a
// library's list a template may be a reference that carries only its id.
package com.solvelix.connect.model.codetemplates;

import java.io.Serializable;
import java.util.Calendar;

public class CodeTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Integer revision;
    private Calendar lastModified;
    private CodeTemplateContextSet contextSet;
    private CodeTemplateProperties properties;

    public CodeTemplate(String id) {
        this.id = id;
    }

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

    public CodeTemplateContextSet getContextSet() {
        return contextSet;
    }

    public String getCode() {
        return properties == null ? null : properties.getCode();
    }

    /** Functions and compiled code are added to the scripts; drag-and-drop code blocks are not. */
    public boolean isAddToScripts() {
        return properties != null && properties.getType() != CodeTemplateProperties.CodeTemplateType.DRAG_AND_DROP_CODE;
    }
}
