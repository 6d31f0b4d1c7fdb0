/* Stand-in for the Nuxeo automation platform functions (host of part 002): the base of the project's functions, with no member of its own that the project calls. */
package org.nuxeo.ecm.automation.features;

public class PlatformFunctions {
}
