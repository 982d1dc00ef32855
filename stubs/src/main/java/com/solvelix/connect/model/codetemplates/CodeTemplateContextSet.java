// Stand-in for the host's set of contexts a code template is available in (kept in a delegate
// set, which is the form its XML takes).
package com.solvelix.connect.model.codetemplates;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class CodeTemplateContextSet extends AbstractSet<ContextType> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<ContextType> delegate = new LinkedHashSet<>();

    @Override
    public boolean add(ContextType context) {
        return delegate.add(context);
    }

    @Override
    public Iterator<ContextType> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    private Object readResolve() {
        if (delegate == null) {
            delegate = new LinkedHashSet<>();
        }
        return this;
    }
}
