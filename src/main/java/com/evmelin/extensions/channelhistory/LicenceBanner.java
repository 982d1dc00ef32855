package com.evmelin.extensions.channelhistory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

/**
 * Shows the licence notice and tells whether the licence still allows changes.
 */
final class LicenceBanner extends JLabel {

    private static final long serialVersionUID = 1L;

    private boolean allowsChanges = true;

    LicenceBanner() {
        setOpaque(true);
        setBackground(new Color(0xFEF3C7));
        setForeground(new Color(0x78350F));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 3, 0, 0, new Color(0xD97706)),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        setVisible(false);
    }

    /**
     * @return true when changes are allowed
     */
    boolean show(String json) {
        try {
            JsonNode node = new ObjectMapper().readTree(json);
            // A missing or non-boolean field falls back to true, so changes stay allowed unless
            // the card explicitly says otherwise.
            allowsChanges = node.path("allowsChanges").asBoolean(true);
            String banner = node.path("banner").asText("");
            // The banner text is escaped before it is wrapped in HTML, so markup in the card shows
            // as literal text rather than being rendered.
            setText("<html><div style='width:520px'>" + banner.replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;") + "</div></html>");
            // An empty or missing banner keeps the label hidden, even when the card still locks
            // changes.
            setVisible(!banner.isEmpty());
        } catch (Exception e) {
            // A malformed licence card hides the banner and leaves changes allowed.
            allowsChanges = true;
            setVisible(false);
        }
        return allowsChanges;
    }

    boolean allowsChanges() {
        return allowsChanges;
    }

    /**
     * Switches an editable screen to read-only without hiding anything, so the
     * page keeps its shape and only the ability to act is taken away. Exempt
     * components and their children are left untouched.
     */
    static void readOnly(Container container, boolean locked, Component... exempt) {
        List<Component> exceptions = Arrays.asList(exempt);
        for (Component component : container.getComponents()) {
            // An exempt component is matched by identity in the list and skipped with its whole
            // subtree, so nothing inside it is locked.
            if (exceptions.contains(component)) {
                continue;
            }
            // Text components become non-editable rather than disabled, so their contents stay
            // selectable and copyable.
            if (component instanceof JTextComponent) {
                ((JTextComponent) component).setEditable(!locked);
            } else if (component instanceof AbstractButton
                    || component instanceof JComboBox
                    || component instanceof JSpinner) {
                component.setEnabled(!locked);
            }
            // Combo boxes and spinners are not descended into; their inner editors and buttons
            // follow the outer component's enabled state instead of being changed one by one.
            if (component instanceof Container
                    && !(component instanceof JComboBox)
                    && !(component instanceof JSpinner)) {
                readOnly((Container) component, locked, exempt);
            }
        }
    }
}
