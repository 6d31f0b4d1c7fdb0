/* Stand-in for the JBoss Seam 2 annotation @Scope (host of part 002's beans). */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Scope {

	org.jboss.seam.ScopeType value();
}
