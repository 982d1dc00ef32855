// Stand-in for the host's mark on a REST method that takes a channel id: the host checks the user
// may see that channel. The stand-in checks nothing here, since a signed-in user sees every channel.
package com.solvelix.connect.server.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CheckAuthorizedChannelId {

    String paramName();
}
