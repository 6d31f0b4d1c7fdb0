/* Stand-in for the JBoss Seam 2 annotation @In (host of part 002's beans). */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface In {

	boolean create() default false;

	boolean required() default true;
}
