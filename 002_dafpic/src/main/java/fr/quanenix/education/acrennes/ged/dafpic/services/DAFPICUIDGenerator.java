/*
 * Numbers documents per type. The sequence key is the document type, so all documents of one type
 * share a counter. The UID is the next counter value in decimal, such as "42".
 */
package fr.quanenix.education.acrennes.ged.dafpic.services;

import org.nuxeo.ecm.core.api.DocumentException;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.uidgen.AbstractUIDGenerator;

public class DAFPICUIDGenerator extends AbstractUIDGenerator {

    @Override
    public String getSequenceKey(DocumentModel document) throws DocumentException {
        assert document != null;

        //L'usage par défaut est un compteur commun au docType
        return document.getType();
    }

    @Override
    public String createUID(DocumentModel document) throws DocumentException {
        return String.valueOf(getNext(document));        
    }
}
