// Stand-in for the proxy's API, which is not served here.
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in's main class; the proxy finds it in the jar and names its data folder by id. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {
    /**
     * Velocity's annotation also has url and dependencies.
     */
    String id();
    String name() default "";
    String version() default "";
    String description() default "";
    String[] authors() default {};
}
