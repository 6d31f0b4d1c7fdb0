/* Stand-in for the Nuxeo Platform's document list (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api.impl;

import java.util.ArrayList;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

public class DocumentModelListImpl extends ArrayList<DocumentModel> implements DocumentModelList {

	private static final long serialVersionUID = 1L;
}
