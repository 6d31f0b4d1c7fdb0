/* Stand-in for the Nuxeo automation host's operation parameter (host of part 002). */
package org.nuxeo.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {

	String name();

	String widget() default "";

	boolean required() default true;

	String[] values() default {};
}
