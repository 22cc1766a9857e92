/*
 * Runtime-visible class marker. Because it carries Component, marked classes become Spring beans,
 * and EventDispatcher.init scans only these for handlers.
 */
package com.velreto.rcs.framework.message;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface SyncEventListenerComponent {
}
