// Stand-in for the proxy's API, which is not served here.
package com.velocitypowered.api.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method that the proxy calls with each event of its parameter's type. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
}
