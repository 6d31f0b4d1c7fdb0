package fr.quanenix.education.acrennes.ged.dafpic.web;

import fr.quanenix.education.acrennes.ged.dafpic.constants.GlobalConstants;
import fr.cybero.ecm.platform.core.helper.CyberoDirectoryMngtHelper;
import fr.cybero.es.dafpic.model.CompositeDocumentModelImpl;
import fr.cybero.es.dafpic.query.helper.DenormalizedQueryHelper;
import fr.cybero.es.dafpic.query.helper.EsQueryHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.platform.ui.web.invalidations.AutomaticDocumentBasedInvalidation;
import org.nuxeo.ecm.platform.ui.web.invalidations.DocumentContextBoundActionBean;

/**
 * Seam bean providing the data used to render and edit Stage documents.
 *
 */
@Name("stageDocumentRender")
@Scope(ScopeType.CONVERSATION)
@AutomaticDocumentBasedInvalidation
public class StageDocumentRenderBean extends DocumentContextBoundActionBean implements Serializable {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = 12432825228832921L;

    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(StageDocumentRenderBean.class);



    /**
     * Seam's injected CoreSession.
     */
    @In(create = true, required = false)
    protected transient CoreSession documentManager;

    /**
     * Current mode ('view', 'edit' or 'create').
     */
    private String currentMode = null;

    /**
     * Currently linked traing document.
     */
    private DocumentModel linkedTrainingDocument = null;

    /**
     * Currently linked traing document's reference.
     */
    private String linkedTrainingDocumentRef = null;

    /**
     * Currently linked contact document's reference(s) (separated by ';').
     */
    private String linkedContactsDocumentRef = null;

    /**
     * Tell if we have to reloaddoc training data.
     */
    private boolean doReloadDocTrainingData = true;

    /**
     * Tell if we have to reloaddoc contact data.
     */
    private boolean doReloadDocContactData = true;

    /**
     * Keywords currently searched.
     */
    protected String searchKeywords;

    /**
     * Firstname field of the contact search form.
     */
    private String searchFieldFirstName;

    /**
     * Lastname field of the contact search form.
     */
    private String searchFieldLastName;

    /**
     * Domain keywords currently searched.
     */
    protected String[] searchDomainKeywords;

    /**
     * ID of the parent Agency (non persistent metadata).
     */
    protected String parentAgencyId;

    /**
     * Stage's localization (coming from the Agency/Greta).
     */
    private Map<String, String> localization = null;

    /**
     * Does the search training result list holds results (also holds 'true' if it contains some).
     */
    protected boolean hasSearchTrainingResults = false;

    /**
     * Does the search contact result list holds results (also holds 'true' if it contains some).
     */
    protected boolean hasSearchContactResults = false;

    /**
     * Documents resulting from the most recent training search.
     */
    protected List<DocumentModel> resultTrainingDocuments;

    /**
     * Contacts resulting from the most recent contact search.
     */
    protected List<DocumentModel> resultContactDocuments;

    /**
     * Training's webid (key) reference getter.
     *
     * @return The training webid
     */
    public String getLinkedTrainingDocumentRef() {
        return this.linkedTrainingDocumentRef;
    }

    /**
     * Training's webid (key) reference setter.
     *
     * @param linkedTrainingDocumentRef The training webid
     */
    public void setLinkedTrainingDocumentRef(String linkedTrainingDocumentRef) {
        this.linkedTrainingDocumentRef = linkedTrainingDocumentRef;
    }


    /**
     * Contact's document reference getter.
     *
     * @return The contact UUID(s) as a ';' separated list
     */
    public String getLinkedContactsDocumentRef() {
        return this.linkedContactsDocumentRef;
    }

    /**
     * Contact's document reference setter.
     *
     * @param linkedContactsDocumentRef The contact UUID(s) as a ';' separated list
     */
    public void setLinkedContactsDocumentRef(String linkedContactsDocumentRef) {
        this.linkedContactsDocumentRef = linkedContactsDocumentRef;
    }

    /**
     * Parent Agency's path getter.
     *
     * @return The Agency's path
     * @throws ClientException Thrown in case of error during VCS query processing
     */
    public String getParentAgencyId() throws ClientException {
        // A parentAgencyId set by the form takes precedence. Otherwise the agency path is computed
        // on each call and is not stored back into the field.
        String id = this.parentAgencyId;

        if (StringUtils.isBlank(id)) {
            DocumentModel currentDoc = getCurrentDocument();

            DocumentRef currentAgencyRef;

            // A Stage sits in a stage folder inside the agency, so its grandparent is the agency.
            // Any other current document, such as that folder during creation, is taken to be a
            // direct child of the agency.
            if ("Stage".equals(currentDoc.getType())) {
                DocumentRef stageFolderRef = currentDoc.getParentRef();
                currentAgencyRef = this.documentManager.getDocument(stageFolderRef).getParentRef();
            } else {
                currentAgencyRef = currentDoc.getParentRef();
            }

            DocumentModel currentAgency = this.documentManager.getDocument(currentAgencyRef);

            id = currentAgency.getPathAsString();
        }

        return id;
    }

    /**
     * Parent Agency's path setter.
     *
     * @param parentAgencyId The Agency's path
     */
    public void setParentAgencyId(String parentAgencyId) {
        this.parentAgencyId = parentAgencyId;
    }

    /**
     * Training's search result document list getter.
     *
     * @return The training's search result docuemnt list
     */
    public List<DocumentModel> getResultTrainingDocuments() {
        return this.resultTrainingDocuments;
    }

    /**
     * Training's search result document list setter.
     *
     * @param resultTrainingDocuments The training's search result docuemnt list
     */
    public void setResultTrainingDocuments(List<DocumentModel> resultTrainingDocuments) {
        this.resultTrainingDocuments = resultTrainingDocuments;
    }

    /**
     * Contacts' search result document list getter.
     *
     * @return The contacts' search result docuemnt list
     */
    public List<DocumentModel> getResultContactDocuments() {
        return this.resultContactDocuments;
    }

    /**
     * Contact's search result document list setter.
     *
     * @param resultContactDocuments The contacts' search result docuemnt list
     */
    public void setResultContactDocuments(List<DocumentModel> resultContactDocuments) {
        this.resultContactDocuments = resultContactDocuments;
    }

    /**
     * Current domain search keyword getter.
     *
     * @return the domain search keyword(s)
     */
    public String[] getSearchDomainKeywords() {
        return (this.searchDomainKeywords != null) ? this.searchDomainKeywords : GlobalConstants.CST_DEFAULT_EMPTY_DIRECTORY;
    }

    /**
     * Current domain search keyword setter.
     *
     * @param searchDomainKeywords domain search keyword(s)
     */
    public void setSearchDomainKeywords(String[] searchDomainKeywords) {
        if (null != searchDomainKeywords && 0 != searchDomainKeywords.length) {
            this.searchDomainKeywords = searchDomainKeywords;
        } else {
            this.searchDomainKeywords = GlobalConstants.CST_DEFAULT_EMPTY_DIRECTORY;
        }
    }

    /**
     * Training search result holder state setter.
     *
     * @param hasSearchTrainingResults <code>true</code> if we have search results, <code>false</code> otherwise
     */
    public void setHasSearchTrainingResults(boolean hasSearchTrainingResults) {
        this.hasSearchTrainingResults = hasSearchTrainingResults;
    }

    /**
     * Contact search result holder state setter.
     *
     * @param hasSearchContactResults <code>true</code> if we have search results, <code>false</code> otherwise
     */
    public void setHasSearchContactResults(boolean hasSearchContactResults) {
        this.hasSearchContactResults = hasSearchContactResults;
    }

    /**
     * Current keyword search getter.
     *
     * @return the keyword search
     */
    public String getSearchKeywords() {
        return this.searchKeywords;
    }

    /**
     * Current keyword search setter.
     *
     * @param searchKeywords The search keyword
     */
    public void setSearchKeywords(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    /**
     * Current Firstame field of the contact search form getter.
     *
     * @return the first name field content
     */
    public String getSearchFieldFirstName() {
        return this.searchFieldFirstName;
    }

    /**
     * Current Firstame field of the contact search form setter.
     *
     * @param searchFieldFirstName the first name field content
     */
    public void setSearchFieldFirstName(String searchFieldFirstName) {
        this.searchFieldFirstName = searchFieldFirstName;
    }

    /**
     * Lastame field of the contact search form getter.
     *
     * @return the last name field content
     */
    public String getSearchFieldLastName() {
        return this.searchFieldLastName;
    }

    /**
     * Lastname field of the contact search form setter.
     *
     * @param searchFieldLastName the last name field content
     */
    public void setSearchFieldLastName(String searchFieldLastName) {
        this.searchFieldLastName = searchFieldLastName;
    }

    /**
     * Fictive empty setter for the 'full' search field component managed by the nuxeo framework.
     *
     * @param value A fictive value
     */
    public void setObjectDocumentContactUidInput(String value) {
        // Nothing to do
    }

    /**
     * Get the training search result list.
     *
     * Provide a prettier access to the training search result list
     *
     * @return The search result list
     */
    public List<DocumentModel> getSearchDocumentTrainingResults() {
        return this.resultTrainingDocuments;
    }

    /**
     * Get the contact search result list.
     *
     * Provide a prettier access to the contact search result list
     *
     * @return The search result list
     */
    public List<DocumentModel> getSearchDocumentContactResults() {
        return this.resultContactDocuments;
    }

    /**
     * Getter for the training search result holder state.
     *
     * Provide a prettier access to the boolean state
     *
     * @return <code>true</code> if we have results, <code>false</code> otherwise
     */
    public boolean getHasSearchTrainingResults() {
        return this.hasSearchTrainingResults;
    }

    /**
     * Getter for the contact search result holder state.
     *
     * Provide a prettier access to the boolean state
     *
     * @return <code>true</code> if we have results, <code>false</code> otherwise
     */
    public boolean getHasSearchContactResults() {
        return this.hasSearchContactResults;
    }

    /**
     * Get the list of agencies from the VCS. This will be used to populate the dropdown list.
     *
     * @return The agencies list
     */
    public List<SelectItem> getAgenciesList() {
        // A blank first entry lets the dropdown start with no agency selected.
        List<SelectItem> selectItemList = new LinkedList<SelectItem>();

        // Add am empty item at the beginning of the list
        SelectItem emptyItem = new SelectItem();
        emptyItem.setValue("");
        emptyItem.setLabel("");
        selectItemList.add(emptyItem);

        try {
            StringBuffer query = new StringBuffer(4);
            query.append("select * from ");
            query.append("Agence");
            query.append(" where ");
            query.append(" ecm:mixinType != 'HiddenInNavigation' ");
            query.append(" AND ecm:currentLifeCycleState <> 'deleted' ");
            query.append(" AND ecm:isCheckedInVersion = 0");

            // Results are capped at 50 agencies. On any error the list holds only the blank entry.
            DocumentModelList agencyList = EsQueryHelper.query(this.documentManager, query.toString(), 50);

            SelectItem item;
            for (DocumentModel agency : agencyList) {
                item = new SelectItem();
                item.setValue(agency.getPathAsString());
                item.setLabel(agency.getTitle());

                selectItemList.add(item);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to list the agencies from the VCS, error: " + e.getMessage());
            }
        }

        return selectItemList;
    }

    /**
     * Get the agencies of the other stages linked to the same training as the current stage.
     *
     * @return The agencies list
     * @throws ClientException Thrown in case of error during query processing
     */
    public DocumentModelList getOtherAgenciesList() throws ClientException {
        DocumentModelListImpl impl = new DocumentModelListImpl();

        DocumentModel currentDoc = getCurrentDocument();

        if ("Stage".equals(currentDoc.getType())) {
            String formationRef = (String) currentDoc.getPropertyValue("stage:refFormation");
        	// Both values are escaped because they are placed inside quoted literals of the query.
        	String query = String.format("select * from Stage where ecm:uuid <> '%s' and stage:formation.ttc:webid = '%s'", escapeQueryLiteral(currentDoc.getId()), escapeQueryLiteral(formationRef));

        	DocumentModelList esResults = DenormalizedQueryHelper.query(this.documentManager, query);

        	Iterator<DocumentModel> stagesIt = esResults.iterator();

        	while(stagesIt.hasNext()) {
            	// The cast assumes DenormalizedQueryHelper returns composite models that expose
            	// the linked agency document.
            	CompositeDocumentModelImpl stage =  (CompositeDocumentModelImpl) stagesIt.next();
            	impl.add(stage.getLinkedDocument("stage:agence"));
        	}
        }
    	return impl;
    }

    /**
     * Get the list of contacts associated to the current document.
     *
     * @param mode The current mode
     * @return The contacts list
     * @throws ClientException Thrown in case of error during VCS query processing
     */
    public DocumentModelList getContactsList(String mode) throws ClientException {
        DocumentModelList list = null;

        // Get a reference to the document currently edited
        DocumentModel currentDoc = getCurrentDocument();

        String refs = getAssociatedContactsRef(mode, currentDoc);

        // Returns null, not an empty list, when the stage has no contact references.
        if (StringUtils.isNotBlank(refs)) {
            list = getReferencedDocumentsFromDocRefs("ContactAgence", refs);
        }

        return list;
    }

    /**
     * Call-back which returns the training associated to the current document.
     *
     * @param mode The current mode
     * @return The training document associated to the current document
     * @throws ClientException
     */
    public DocumentModel getTraining(String mode) throws ClientException {
        DocumentModel doc = null;

        // Get a reference to the document currently edited
        DocumentModel currentDoc = getCurrentDocument();

        String refs = getAssociatedTrainingRef(mode, currentDoc);

        if (StringUtils.isNotBlank(refs)) {
            DocumentModelList list = getReferencedDocumentsFromDocRefs("Formation", refs);

            // Unlike getAssociatedTraining, several resolved documents are accepted here and the
            // first one wins.
            if(!list.isEmpty()) {
                doc = list.get(0);
            }
        }

        return doc;
    }

    /**
     * Get the document list represented by the reference list passed as a parameter.
     *
     * @param type The type of document you want to retrieve
     * @param docRefs A ';' separated list of documents references
     * @return The reference document list
     * @throws ClientException
     */
    private DocumentModelList getReferencedDocumentsFromDocRefs(String type, String docRefs) throws ClientException {
        DocumentModelListImpl impl = new DocumentModelListImpl();

        try {
            // References are ';' separated; empty segments such as in "a;;b" are skipped by the
            // blank check below.
            String[] docRefList = docRefs.split(";");

            for (String docRef : docRefList) {
                if (StringUtils.isNotBlank(docRef)) {
                    try {
                        // Each reference is first tried as a document UUID; any failure falls back
                        // to a webid lookup restricted to the given type.
                        DocumentModel result = this.documentManager.getDocument(new IdRef(docRef));
                        impl.add(result);
                    } catch (Exception e) {
                        // Maybe the ref is not the UUID
                        // Try to use it as a webid to retrieve the document
                        String query = "select * from %s where ttc:webid = '%s' AND ecm:isProxy = 0 AND ecm:isVersion = 0 AND ecm:currentLifeCycleState != 'deleted'";
                        query = String.format(query, type, escapeQueryLiteral(docRef));

                        DocumentModelList references = this.documentManager.query(query);

                        // A webid lookup is accepted only when exactly one live, non-proxy,
                        // non-version document matches. Otherwise the reference is dropped, and
                        // that is logged only for trainings.
                        if (CollectionUtils.isNotEmpty(references) && references.size() == 1) {
                            impl.add(references.get(0));
                        } else if ("Formation".equals(type)) {
                            log.error("No or more than one " + type +" with key " + docRef);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to retrieve the document list, error: " + e.getMessage());
            }
        }

        return impl;
    }

    /**
     * Call-back in charge of adding the selected contact in the hidden input tagged with the 'stage:refContacts' id.
     *
     * @param event A reference to the event
     */
    public void listenerAddContact(ActionEvent event) {
        UIComponent component = event.getComponent();

        // The form id differs between the create and edit layouts, so the create id is tried first
        // and the edit id second.
        UIComponent contactInput = component.findComponent(":document_create:nxl_LayoutStage:objectDocumentContactFieldInput");

        // The id of the component changes when we are in edit mode
        if (contactInput == null) {
            contactInput = component.findComponent(":document_edit:nxl_LayoutStage:objectDocumentContactFieldInput");
        }

        if (contactInput != null) {
            String newContactsRefs = (String) ((UIInput) contactInput).getSubmittedValue();

            if (StringUtils.isNotBlank(newContactsRefs)) {
                // The submitted value is a ';' list, and only its last element is taken as the new
                // contact. A value with no ';' yields an empty string, which is still passed on.
                String newContactRef = StringUtils.substringAfterLast(newContactsRefs, ";");

                addContact(newContactRef);
            }
        }
    }

    /**
     * Call-back in charge of setting the selected training as the linked training reference.
     *
     * @param event A reference to the event
     */
    public void listenerAddTraining(ActionEvent event) {
        UIComponent component = event.getComponent();

        UIComponent trainingInput = component.findComponent(":document_create:nxl_LayoutStage:objectDocumentTrainingFieldInput");

        // The id of the component changes when we are in edit mode
        if (trainingInput == null) {
            trainingInput = component.findComponent(":document_edit:nxl_LayoutStage:objectDocumentTrainingFieldInput");
        }

        if (trainingInput != null) {
            // Unlike contacts, the submitted value is used whole and may be null or empty. That
            // clears the linked training reference without clearing the cached training document.
            String newTrainingRef = (String) ((UIInput) trainingInput).getSubmittedValue();

            addTraining(newTrainingRef);
        }
    }

    /**
     * Add a reference to the linked contacts list.
     *
     * @param newRef The reference to add to the contact's list
     */
    public void addContact(String newRef) {
        this.linkedContactsDocumentRef = addContactElt(this.linkedContactsDocumentRef, newRef);
    }

    /**
     * Add a new item to the element passed a first argument.
     *
     * @param contacts The linked contact element as a ';' separated list
     * @param item The new element to add
     * @return The output list if the new item wasn't present, the input list otherwise
     */
    private String addContactElt(String contacts, String item) {
        String result = contacts;

        if (StringUtils.isNotBlank(contacts)) {
            // Updating the contact list --> check if the new contact isn't already referenced
            if (!ArrayUtils.contains(contacts.split(";"), item)) {
                // Example: "a1" plus "b2" gives "a1;b2".
                result = contacts + ";" + item;
            }
        } else {
            // An empty or blank list is replaced by the item alone, with no leading ';'.
            result = item;
        }

        return result;
    }

    /**
     * Call-back which removes the contact reference passed as a parameter.
     *
     * @param doc The reference to the contact to remove
     */
    public void deleteContact(DocumentModel doc) {
        if (StringUtils.isNotBlank(this.linkedContactsDocumentRef)) {
            // Contacts may be stored either by UUID or by webid, so the UUID is tried first and
            // the webid second.
            if (StringUtils.contains(this.linkedContactsDocumentRef, doc.getId())) {
                this.linkedContactsDocumentRef = removeContactElt(this.linkedContactsDocumentRef, doc.getId());
            } else {
                String ref = (String) doc.getPropertyValue("ttc:webid");

                if (StringUtils.contains(this.linkedContactsDocumentRef, ref)) {
                    this.linkedContactsDocumentRef = removeContactElt(this.linkedContactsDocumentRef, ref);
                }
            }
        }
    }

    /**
     * Remove an item from the element passed a first argument.
     *
     * @param contacts The linked contact element as a ';' separated list
     * @param item The element to remove
     * @return The list without the removed item
     */
    private String removeContactElt(String contacts, String item) {
        // Only a whole reference equal to the item is removed, never a part of another one. The
        // following steps only tidy separators.
        String result = (";" + contacts + ";").replace(";" + item + ";", ";");
        // Example: removing "b2" from "a1;b2;c3" gives ";a1;c3;", then "a1;c3": the leading and
        // trailing ';' are stripped by the next line.
        result = result.replaceAll(";;", ";");
        result = result.replaceAll("^;", "").replaceAll(";$", "");

        return result;
    }

    /**
     * Set the linked training reference.
     *
     * @param newRef The new training reference
     */
    public void addTraining(String newRef) {
        this.linkedTrainingDocumentRef = newRef;
    }

    /**
     * Call-back which manually removes the training, by resetting the linked training document and emptying its reference.
     */
    public void deleteTraining() {
        this.linkedTrainingDocument = null;
        // Set to an empty string rather than null, so no stored value is reloaded until the next
        // mode reset.
        this.linkedTrainingDocumentRef = "";
    }

    /**
     * Getter for the stage's localization.
     *
     * It caches the metadata if they have already been retrieve once.
     *
     * @return A formatted list of meta-data
     */
    public Map<String, String> getLocalisationData() throws ClientException {
        DocumentModel currentDoc = null;

        // Built once per reset. A failure partway through leaves a partially filled map cached,
        // and that map is returned until the next reset.
        if (null == this.localization) {
            this.localization = new HashMap<String, String>();

            try {
                currentDoc = getCurrentDocument();

                DocumentRef stageFolderRef = currentDoc.getParentRef();
                // Same Stage, folder, agency hierarchy as in getParentAgencyId. The agency's
                // parent is then read as the Greta.
                DocumentRef agencyRef = this.documentManager.getDocument(stageFolderRef).getParentRef();
                DocumentModel agency = this.documentManager.getDocument(agencyRef);

                this.localization.put("agency_title", agency.getTitle());
                this.localization.put("agency_address", (String) agency.getPropertyValue("structure:postalAddress"));
                // String concatenation turns a missing postal code or locality into the text
                // "null".
                this.localization.put("agency_ZIPnCity", (String) agency.getPropertyValue("structure:postalCode") + " " + (String) agency.getPropertyValue("structure:locality"));
                this.localization.put("agency_tel", (String) agency.getPropertyValue("structure:telephoneNumber"));
                this.localization.put("agency_fax", (String) agency.getPropertyValue("structure:fax"));
                this.localization.put("agency_email", (String) agency.getPropertyValue("structure:mail"));

                DocumentRef gretaRef = agency.getParentRef();
                DocumentModel greta = this.documentManager.getDocument(gretaRef);

                this.localization.put("greta_title", greta.getTitle());
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to retrieve the localization data from the current stage document '" + ((null != currentDoc) ? currentDoc.getTitle() : "") + "', error: " + e.getMessage());
                }
            }
        }

        return this.localization;
    }

    /**
     * Call-back returning the value of the xpath passed as parameter.
     *
     * @param mode The mode (unused, the current mode is used)
     * @param xPath The xPath to investigate (as description or title)
     * @return A date object (or nul if no value found)
     */
    public Date getTrainingDateField(String mode, String xPath) {
        Date field = null;

        // The mode argument is ignored; the stored current mode is passed instead.
        Object dateField = getTrainingField(this.currentMode, xPath);

        if (null != dateField) {
            // Date properties may come back as a Calendar or as a Date, depending on the source.
            // Any other type yields null.
            if (dateField instanceof GregorianCalendar) {
                field = ((GregorianCalendar) dateField).getTime();
            } else if (dateField instanceof Date) {
                field = (Date) dateField;
            }  else {
                // Somthing's wrong
                if (log.isDebugEnabled()) {
                    log.debug("The meta-data with path '" + xPath + "' si supposed to be either of type 'Date' or 'GregorianCalendar' but is not (type: '" + dateField.getClass() + "').");
                }
            }
        }

        return field;
    }

    /**
     * Call-back returning the value of the xpath passed as parameter.
     *
     * @param mode The mode (unused, the current mode is used)
     * @param xPath The xPath to investigate (as description or title)
     * @return The value (or null if no such value)
     */
    public Object getTrainingField(String mode, String xPath) {
        Object field = null;

        // Uses the bean's stored mode rather than the argument, so the cached state from the last
        // mode switch applies.
        DocumentModel trainingDoc = getAssociatedTraining(this.currentMode);

        if (null != trainingDoc) {
            field = getDocumentProperty(trainingDoc, xPath);
        }

        return field;
    }

    /**
     * Call-back returning the label of the directory field identified by the metadata reference passed as parameter.
     *
     * @param fieldValue Value of the indexed information
     * @param directories The list of involved directories (separated by commas)
     * @param index Index of the desired label. If set to -1, it will return the formated label
     * @return The directory label (or an empty string)
     */
    public String getDocumentDirectoryField(String fieldValue, String directories, int index) {
        String label = "";

        try {
            // A null directories string throws here and is caught below, giving "".
            String[] directoriesList = directories.split(",");

            if (StringUtils.isNotBlank(fieldValue)) {
                if (0 > index) {
                    // A negative index requests the combined localized label. Any non-negative
                    // index picks one entry from the label list, and an out-of-range index gives
                    // "".
                    label = CyberoDirectoryMngtHelper.instance().getDirectoryEntriesLocalizedLabel(directoriesList, fieldValue, Locale.FRENCH);
                } else {
                    List<String> fieldLabels = CyberoDirectoryMngtHelper.instance().getDirectoryEntriesLocalizedLabelList(directoriesList, fieldValue, Locale.FRENCH);

                    if (index < fieldLabels.size()) {
                        label = fieldLabels.get(index);
                    } else {
                        log.debug("Failed to get the label of the metadata '" + fieldValue + "', error: the index requested (" + index + ") is greater than the label list size ('" + fieldLabels.size() + "'");
                    }
                }
            }

        } catch (Exception e) {
            log.debug("Failed to get the label of the metadata '" + fieldValue + "', error: " + e.getMessage());
        }

        return label;
    }

    /**
     * Call-back returning the label of the directory field identified by the metadata reference passed as parameter. Obtain the directory field label by retrieving a training
     * document with its reference.
     *
     * @param trainingReference Training ddocument reference (its ttc:webid metadata, not its UUID)
     * @param directories The list of involved directories (separated by commas)
     * @param fieldName The xPath of the training metadata
     * @param index Index of the desired label. If set to -1, it will return the formated label
     * @return The directory label (or an empty string)
     */
    public String getTrainingDirectoryFieldFromRef(String trainingReference, String directories, String fieldName, int index) {
        String label = "";

        String query = String.format("select * from Formation where ttc:webid = '%s'", escapeQueryLiteral(trainingReference));

        DocumentModelList trainings = EsQueryHelper.query(this.documentManager, query);

        // Only a single matching training is used. No match or duplicate webids produce an empty
        // label.
        if (CollectionUtils.isNotEmpty(trainings) && trainings.size() == 1) {
            DocumentModel trainingDocument = trainings.get(0);

            String fieldValue = (String) getDocumentProperty(trainingDocument, fieldName);

            label = getDocumentDirectoryField(fieldValue, directories, index);
        } else {
            log.debug("Failed to get the value of the metadata '" + fieldName + "' of the training ref '" + trainingReference);
        }

        return label;
    }

    /**
     * The purpose of this getter is to expose the contacts' title from a contact document.
     *
     * @param doc The contact document
     * @return The title
     */
    public String getTitle(DocumentModel doc) {
        return (String) getDocumentProperty(doc, "dc:title");
    }

    /**
     * The purpose of this getter is to expose the contacts' reference from a contact document.
     *
     * @param doc The contact document
     * @return The document id (or an empty string)
     */
    public String getRef(DocumentModel doc) {
        return (doc != null) ? doc.getId() : "";
    }

    /**
     * The purpose of this getter is to expose the contacts' function name from a contact document.
     *
     * @param doc The contact document
     * @return The function
     */
    public String getFunction(DocumentModel doc) {
        return (String) getDocumentProperty(doc, "contact:fonction");
    }

    /**
     * Perform a search for the contacts matching the contact search form fields.
     *
     * @return The ID of the search dialog to use to display the results
     */
    public String searchContacts() throws ClientException {
        List<String> constraints = new ArrayList<>();

        if (StringUtils.isNotBlank(this.searchFieldFirstName)) {
            this.searchFieldFirstName = this.searchFieldFirstName.trim();

            // A lone "*" means no name constraint; the trimmed value is kept in the field for
            // redisplay.
            if (!this.searchFieldFirstName.equals("*")) {
                // "%%" in the format produces a literal '%', so the name is matched as a
                // substring, ignoring case.
                constraints.add(String.format("contactagence:firstName ILIKE '%%%s%%'", escapeQueryLiteral(this.searchFieldFirstName)));
            }
        }

        if (StringUtils.isNotBlank(this.searchFieldLastName)) {
            this.searchFieldLastName = this.searchFieldLastName.trim();

            if (!this.searchFieldLastName.equals("*")) {
                constraints.add(String.format("contactagence:lastName ILIKE '%%%s%%'", escapeQueryLiteral(this.searchFieldLastName)));
            }
        }

        // Only a parentAgencyId set explicitly narrows the search; the path computed by
        // getParentAgencyId is not used here.
        if (StringUtils.isNotBlank(this.parentAgencyId)) {
            constraints.add("ecm:path startswith '" + escapeQueryLiteral(this.parentAgencyId) + "'");
        }

        searchDocuments("ContactAgence", constraints, "ORDER BY contactagence:lastName ASC");

        return "create_contact_relation_search_document_popup";
    }

    /**
     * Perform a search for the trainings matching the search keywords and domain.
     *
     * @return The ID of the search dialog to use to display the results
     */
    public String searchTraining() throws ClientException {
        String domainsSearchPattern = null;

        List<String> constraints = new ArrayList<>();

        if (StringUtils.isNotBlank(this.searchKeywords)) {
            this.searchKeywords = this.searchKeywords.trim();

            if (!this.searchKeywords.equals("*")) {
                constraints.add(String.format("ecm:fulltext = '%s'", escapeQueryLiteral(this.searchKeywords)));
            }
        }

        if (null != this.searchDomainKeywords && 0 < this.searchDomainKeywords.length) {
            // Only the first selected domain is used. Slashes are removed and it is matched as a
            // formation:uid prefix.
            String domains = this.searchDomainKeywords[0];

            if (StringUtils.isNotBlank(domains)) {
                domainsSearchPattern = domains.replaceAll("/", "").trim();

                constraints.add(String.format("formation:uid LIKE '%s%%'", escapeQueryLiteral(domainsSearchPattern)));
            }
        }

        searchDocuments("Formation", constraints, "ORDER BY dc:title ASC");

        return "create_training_relation_search_document_popup";
    }

    /**
     * Perform a search for the documents of the given type matching the constraints and store the results.
     *
     * @param docType The type of document you're searching
     * @param constraints the list of search constraints
     * @param orderBy The sort order
     * @throws ClientException Thrown in case of error during VCS query processing
     */
    private void searchDocuments(String docType, List<String> constraints, String orderBy) throws ClientException {
        DocumentModelList resultDocuments = null;

        try {
            StringBuffer query = new StringBuffer(5);
            // With no constraints this yields "WHERE " followed directly by the fixed filters.
            // Otherwise " and " joins the two parts.
            query.append(String.format("SELECT * FROM " + docType + " WHERE %s", StringUtils.join(constraints.toArray(), " AND ")));
            if (CollectionUtils.isNotEmpty(constraints)) {
                query.append(" and ");
            }
            query.append(" ecm:mixinType != 'HiddenInNavigation' ");
            query.append(" AND ecm:currentLifeCycleState <> 'deleted' ");
            query.append(" AND ecm:isCheckedInVersion = 0");

            if (StringUtils.isNotBlank(orderBy)) {
                query.append(" ");
                query.append(orderBy);
            }

            // Results are capped at 50. On failure the previous results and flags are left
            // unchanged.
            resultDocuments = EsQueryHelper.query(this.documentManager, query.toString(), 50);

            // Any type other than Formation is stored as a contact result.
            if ("Formation".equals(docType)) {
                this.resultTrainingDocuments = resultDocuments;
                this.hasSearchTrainingResults = !resultDocuments.isEmpty();
            } else {
                this.resultContactDocuments = resultDocuments;
                this.hasSearchContactResults = !resultDocuments.isEmpty();
            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Fail to search for documents of type '" + docType +"', error: " + e.getMessage());
            }
        }
    }

    /**
     * Helper which takes care of getting the training document linked to the current stage document by retrieving its reference.
     *
     * @param mode The mode indicator.
     * @return The training document (null if none)
     */
    private DocumentModel getAssociatedTraining(String mode) {
        // The training document is cached until resetBeanCache or deleteTraining clears it. A
        // reference that resolves to zero or several documents leaves it null, so the lookup is
        // retried on the next call.
        if (null == this.linkedTrainingDocument) {
            DocumentModel currentDoc = getCurrentDocument();

            try {
                String ref = getAssociatedTrainingRef(mode, currentDoc);

                if (StringUtils.isNotBlank(ref)) {
                    DocumentModelList list = getReferencedDocumentsFromDocRefs("Formation", ref);

                    // Exactly one document is required; several references in a ';' list leave the
                    // training unset.
                    if(!list.isEmpty() && list.size() == 1) {
                        this.linkedTrainingDocument = list.get(0);
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Failed to get the training document associated to the stage '" + currentDoc.getName() + "', error: " + e.getMessage());
                }
            }
        }

        return this.linkedTrainingDocument;
    }

    /**
     * Helper which takes care of retrieving the ref of the training associated to the stage passed as parameter.
     *
     * @param mode The mode indicator.
     * @param doc The stage document
     * @return The training ref
     */
    private String getAssociatedTrainingRef(String mode, DocumentModel doc) {
        onModeChange(mode);

        // The stored reference is read from the document only once after each reset; later calls
        // return the in-memory value so that addTraining or deleteTraining edits are not
        // overwritten before saving.
        if (this.doReloadDocTrainingData) {
            this.doReloadDocTrainingData = false;

            // For a document that is not a Stage (such as one being created) the reference stays
            // as it was, which is null right after a reset.
            if (doc.getType().equals("Stage")) {
                this.linkedTrainingDocumentRef = (String) getDocumentProperty(doc, "stage:refFormation");
            }
        }

        return this.linkedTrainingDocumentRef;
    }

    /**
     * Helper which takes care of retrieving the refs of the contacts associated to the stage passed as parameter.
     *
     * @param mode The mode indicator.
     * @param doc The stage document
     * @return The contacts refs
     */
    private String getAssociatedContactsRef(String mode, DocumentModel doc) {
        onModeChange(mode);

        // Same one-shot reload as the training reference, so contacts added or removed in the form
        // persist across renders until the next reset.
        if (this.doReloadDocContactData) {
            this.doReloadDocContactData = false;

            if (doc.getType().equals("Stage")) {
                this.linkedContactsDocumentRef = (String) getDocumentProperty(doc, "stage:refContacts");
            }
        }

        return this.linkedContactsDocumentRef;
    }

    /**
     * Callback in charge of performing all the operations required on a mode switch.
     *
     * @param mode The mode the stage document is currently edited with.
     */
    private void onModeChange(String mode) {
        // Resets on any mode change and on every "view" call, so view mode always rereads the
        // references and refreshes the document; in edit or create mode the cached references and
        // the user's pending additions survive repeated calls with the same mode.
        if (!mode.equals(this.currentMode) || "view".equalsIgnoreCase(mode)) {
            // Clears currentMode too, so the assignment just below must stay after this call or
            // the mode would be lost and the next call would reset again.
            resetBeanCache(null);

            this.currentMode = mode;

            // Retrieve the current document from the Seam context
            DocumentModel currentDoc = getCurrentDocument();

            if (null != currentDoc) {
                try {
                    // Refresh with the default refresh flags, limited to:
                    // - stages schema (stage)
                    // - dublin core schema (dc)
                    currentDoc.refresh(DocumentModel.REFRESH_DEFAULT, new String[]{"stage", "dc"});
                } catch (ClientException e) {
                    if (log.isDebugEnabled()) {
                        try {
                            log.debug("Failed to refresh the current document model '" + currentDoc.getTitle() + "', error: " + e.getMessage());
                        } catch (ClientException e1) {
                            // Nothing to do
                        }
                    }

                }
            }
        }
    }

    /**
     * Document creation observer.
     *
     * Resets the caches and sets the lifecycle to 'HorsLigne' on the created document
     */
    @Observer(value = { "changeableDocumentCreated" }, create = false)
    public void onDocumentCreation() {
        resetBeanCache(null);

        DocumentModel currentDoc = getCurrentDocument();

        if (null != currentDoc) {
            try {
                // Sets the value on the in-memory model only; it is not saved from here.
                currentDoc.setPropertyValue("stage:lifeCycle", "HorsLigne");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty all the module's data caches.
     *
     * @param newCurrentDocumentModel
     */
    protected void resetBeanCache(DocumentModel newCurrentDocumentModel) {
        this.linkedTrainingDocumentRef = null;
        this.linkedContactsDocumentRef = null;
        this.linkedTrainingDocument = null;

        this.doReloadDocTrainingData = true;
        this.doReloadDocContactData = true;

        this.localization = null;

        this.currentMode = null;

        // Also drops a user-selected parent agency, so searches after a reset are no longer
        // narrowed to that agency.
        this.parentAgencyId = null;
    }

    /**
     * Generic getter called by public getters in charge of returning the value of the metadata identified by the xpath passed as parameter.
     *
     * @param doc The document to read
     * @param xPath The xPath to investigate (as description or title)
     * @return The meta-data's value (or null if no such meta-data in the schema)
     */
    private Object getDocumentProperty(DocumentModel doc, String xPath) {
        Object field = null;

        try {
            field = doc.getPropertyValue(xPath);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to get the property '" + xPath + "' from the document '" + doc.getName() + "' (path: '" + doc.getPathAsString() + "'), error: " + e.getMessage());
            }
        }

        return field;
    }

    /**
     * Escape a value to be placed inside a single-quoted query string literal.
     *
     * @param value The value to escape
     * @return The escaped value
     */
    private static String escapeQueryLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. Example: a'b\ becomes a\'b\\.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
    }
}
