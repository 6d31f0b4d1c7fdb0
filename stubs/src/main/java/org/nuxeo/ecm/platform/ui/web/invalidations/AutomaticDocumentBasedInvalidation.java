/* Stand-in for the Nuxeo web UI marker of beans reset when the current document changes (host of part 002). */
package org.nuxeo.ecm.platform.ui.web.invalidations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutomaticDocumentBasedInvalidation {
}
