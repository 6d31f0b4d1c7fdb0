/* Stand-in for the Nuxeo Platform's document property (host of part 001). */
package org.nuxeo.ecm.core.api.model;

import java.io.Serializable;

import org.nuxeo.ecm.core.schema.types.Field;

public class Property {

	private final Field field;

	private final Serializable value;

	public Property(Field field, Serializable value) {
		this.field = field;
		this.value = value;
	}

	public Field getField() {
		return field;
	}

	public Serializable getValue() {
		return value;
	}
}
