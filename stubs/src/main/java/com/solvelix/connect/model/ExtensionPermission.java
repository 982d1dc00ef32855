// Stand-in for the host's extension permission: a named permission of an extension and the
// operations and tasks it unlocks. The stand-in grants every permission to a signed-in user.
package com.solvelix.connect.model;

public class ExtensionPermission {

    public ExtensionPermission(String extensionName, String displayName, String description,
            String[] operationNames, String[] taskNames) {
    }
}
