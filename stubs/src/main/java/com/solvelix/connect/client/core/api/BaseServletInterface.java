/*
 * Stand-in for the engine host's marker of its REST interfaces (the host is not available here).
 */
package com.solvelix.connect.client.core.api;

public interface BaseServletInterface {
}
