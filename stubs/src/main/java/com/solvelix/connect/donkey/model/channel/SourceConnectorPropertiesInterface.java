// Stand-in for the host's mark of a source connector's properties: they carry the common source settings.
package com.solvelix.connect.donkey.model.channel;

public interface SourceConnectorPropertiesInterface {

    SourceConnectorProperties getSourceConnectorProperties();
}
