// Stand-in for the host's plain code template properties: a type and the code as written.
package com.solvelix.connect.model.codetemplates;

public class BasicCodeTemplateProperties extends CodeTemplateProperties {

    private static final long serialVersionUID = 1L;

    private CodeTemplateType type;
    private String code;

    @Override
    public CodeTemplateType getType() {
        return type;
    }

    @Override
    public String getCode() {
        return code;
    }
}
