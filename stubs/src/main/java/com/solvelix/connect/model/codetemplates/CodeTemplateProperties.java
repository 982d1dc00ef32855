// Stand-in for the host's code template properties: what kind of template it is and its code.
package com.solvelix.connect.model.codetemplates;

import java.io.Serializable;

public abstract class CodeTemplateProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A function, a drag-and-drop code block (offered in the editors only), or compiled code. */
    public enum CodeTemplateType {
        FUNCTION, DRAG_AND_DROP_CODE, COMPILED_CODE
    }

    public abstract CodeTemplateType getType();

    public abstract String getCode();
}
