/*
 * Stand-in for the engine host's REST operation annotation (the host is not available here).
 */
package com.solvelix.connect.client.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolvelixOperation {

    String name();

    String display();

    String permission() default "";

    boolean auditable() default true;
}
