// Stand-in for the host's code template controller: the code templates and the libraries (which
// hold their templates as id references), kept in the application data dir. Saves call the code
// template plug-ins on the calling thread.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.model.ServerEventContext;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.CodeTemplateServerPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CodeTemplateController {

    private static final Logger LOG = LogManager.getLogger(CodeTemplateController.class);

    private final DiskStore store;
    private final LinkedHashMap<String, CodeTemplate> templates;
    private final ArrayList<CodeTemplateLibrary> libraries;

    CodeTemplateController(DiskStore store) {
        this.store = store;
        templates = store.read("codeTemplates", new LinkedHashMap<>());
        libraries = store.read("codeTemplateLibraries", new ArrayList<>());
    }

    // MARK: - Libraries

    /**
     * Copies of the libraries with the given ids (all when null), in their saved order; their
     * templates are id references, or the full templates when asked for.
     */
    public synchronized List<CodeTemplateLibrary> getLibraries(Set<String> libraryIds, boolean includeCodeTemplates) {
        List<CodeTemplateLibrary> found = new ArrayList<>();
        for (CodeTemplateLibrary library : libraries) {
            if (libraryIds != null && !libraryIds.contains(library.getId())) {
                continue;
            }
            CodeTemplateLibrary copy = DiskStore.copy(library);
            if (includeCodeTemplates) {
                List<CodeTemplate> full = new ArrayList<>();
                for (CodeTemplate reference : copy.getCodeTemplates()) {
                    CodeTemplate template = templates.get(reference.getId());
                    full.add(template == null ? reference : DiskStore.copy(template));
                }
                copy.setCodeTemplates(full);
            }
            found.add(copy);
        }
        return found;
    }

    /** A copy of the library with its templates as id references, or null. */
    public synchronized CodeTemplateLibrary getLibraryById(String libraryId) {
        List<CodeTemplateLibrary> found = getLibraries(Set.of(libraryId), false);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Replaces the whole list of libraries. Refused (false, nothing saved) when a saved library's
     * revision differs from the one sent, unless overriding. A new library is saved at revision 1,
     * a changed one at its saved revision plus one; an unchanged one keeps its revision. Libraries
     * left out of the list are removed. Templates are kept as id references.
     */
    public synchronized boolean updateLibraries(List<CodeTemplateLibrary> updated, ServerEventContext context,
            boolean override) {
        Map<String, CodeTemplateLibrary> saved = new LinkedHashMap<>();
        for (CodeTemplateLibrary library : libraries) {
            saved.put(library.getId(), library);
        }
        for (CodeTemplateLibrary library : updated) {
            Objects.requireNonNull(library.getId(), "A code template library needs an id");
            CodeTemplateLibrary current = saved.get(library.getId());
            if (current != null && !override && !Objects.equals(current.getRevision(), library.getRevision())) {
                return false;
            }
        }
        List<CodeTemplateLibrary> changed = new ArrayList<>();
        ArrayList<CodeTemplateLibrary> next = new ArrayList<>();
        for (CodeTemplateLibrary library : updated) {
            CodeTemplateLibrary candidate = DiskStore.copy(library);
            List<CodeTemplate> references = new ArrayList<>();
            for (CodeTemplate template : candidate.getCodeTemplates()) {
                references.add(new CodeTemplate(template.getId()));
            }
            candidate.setCodeTemplates(references);
            CodeTemplateLibrary current = saved.remove(library.getId());
            if (current != null && sameContent(current, candidate)) {
                next.add(current);
                continue;
            }
            candidate.setRevision(current == null ? 1 : current.getRevision() + 1);
            candidate.setLastModified(Calendar.getInstance());
            next.add(candidate);
            changed.add(candidate);
        }
        libraries.clear();
        libraries.addAll(next);
        store.write("codeTemplateLibraries", libraries);
        for (CodeTemplateServerPlugin plugin : plugins()) {
            try {
                for (CodeTemplateLibrary library : changed) {
                    plugin.save(library, context);
                }
                for (CodeTemplateLibrary library : saved.values()) {
                    plugin.remove(library, context);
                }
            } catch (RuntimeException e) {
                LOG.warn(plugin.getPluginPointName() + " failed on a code template library save: " + e, e);
            }
        }
        return true;
    }

    /** Whether two libraries differ in nothing but revision and time. */
    private static boolean sameContent(CodeTemplateLibrary a, CodeTemplateLibrary b) {
        CodeTemplateLibrary left = DiskStore.copy(a), right = DiskStore.copy(b);
        left.setRevision(null);
        left.setLastModified(null);
        right.setRevision(null);
        right.setLastModified(null);
        ObjectXMLSerializer serializer = ObjectXMLSerializer.getInstance();
        return serializer.serialize(left).equals(serializer.serialize(right));
    }

    // MARK: - Code templates

    /** The engine's own templates with the given ids (all when null). */
    public synchronized List<CodeTemplate> getCodeTemplates(Set<String> codeTemplateIds) {
        List<CodeTemplate> found = new ArrayList<>();
        for (CodeTemplate template : templates.values()) {
            if (codeTemplateIds == null || codeTemplateIds.contains(template.getId())) {
                found.add(template);
            }
        }
        return found;
    }

    /** The engine's own template, or null. */
    public synchronized CodeTemplate getCodeTemplateById(String codeTemplateId) {
        return templates.get(codeTemplateId);
    }

    /**
     * Saves the template: refused (false) when its revision is not the saved one, unless
     * overriding; a template that does not exist (any more) is created at revision 1, otherwise the
     * revision rises by one (also on the given template).
     */
    public synchronized boolean updateCodeTemplate(CodeTemplate template, ServerEventContext context, boolean override) {
        Objects.requireNonNull(template.getId(), "A code template needs an id");
        CodeTemplate current = templates.get(template.getId());
        if (current != null && !override && !Objects.equals(current.getRevision(), template.getRevision())) {
            return false;
        }
        template.setRevision(current == null ? 1 : current.getRevision() + 1);
        template.setLastModified(Calendar.getInstance());
        CodeTemplate saved = DiskStore.copy(template);
        templates.put(saved.getId(), saved);
        store.write("codeTemplates", templates);
        for (CodeTemplateServerPlugin plugin : plugins()) {
            try {
                plugin.save(saved, context);
            } catch (RuntimeException e) {
                LOG.warn(plugin.getPluginPointName() + " failed on a code template save: " + e, e);
            }
        }
        return true;
    }

    private static List<CodeTemplateServerPlugin> plugins() {
        return ExtensionController.getInstance().getCodeTemplateServerPlugins();
    }
}
