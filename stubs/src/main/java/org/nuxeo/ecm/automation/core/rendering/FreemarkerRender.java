/* Stand-in for the Nuxeo automation FreeMarker renderer (host of part 002): hands the template text on to FreeMarker. */
package org.nuxeo.ecm.automation.core.rendering;

import java.io.StringReader;
import java.io.Writer;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;

public class FreemarkerRender {

	private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

	public void render(String template, Map<String, Object> ctx, Writer writer) throws Exception {
		new Template("template", new StringReader(template), configuration).process(ctx, writer);
	}
}
