// Stand-in for the host's transformer (also the response transformer): its steps in order,
// the data types and their properties on each side, and the templates.
package com.solvelix.connect.model;

import com.solvelix.connect.model.datatype.DataTypeProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Transformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Step> elements = new ArrayList<>();
    private String inboundTemplate;
    private String outboundTemplate;
    private String inboundDataType;
    private String outboundDataType;
    private DataTypeProperties inboundProperties;
    private DataTypeProperties outboundProperties;

    public List<Step> getElements() {
        return elements;
    }

    /** The steps that run, in order. */
    public List<Step> getEnabledElements() {
        List<Step> enabled = new ArrayList<>();
        if (elements != null) {
            for (Step step : elements) {
                if (step != null && step.isEnabled()) enabled.add(step);
            }
        }
        return enabled;
    }

    public String getOutboundTemplate() {
        return outboundTemplate;
    }

    public String getInboundDataType() {
        return inboundDataType;
    }

    public void setInboundDataType(String inboundDataType) {
        this.inboundDataType = inboundDataType;
    }

    public String getOutboundDataType() {
        return outboundDataType;
    }

    public void setOutboundDataType(String outboundDataType) {
        this.outboundDataType = outboundDataType;
    }

    public DataTypeProperties getInboundProperties() {
        return inboundProperties;
    }

    public DataTypeProperties getOutboundProperties() {
        return outboundProperties;
    }
}
