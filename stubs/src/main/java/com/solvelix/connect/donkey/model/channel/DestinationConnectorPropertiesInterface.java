// Stand-in for the host's mark of a destination connector's properties: they carry the common destination settings.
package com.solvelix.connect.donkey.model.channel;

public interface DestinationConnectorPropertiesInterface {

    DestinationConnectorProperties getDestinationConnectorProperties();
}
