/*
 * Supplies helper functions, on top of the inherited platform ones, for templates and automation:
 * localized vocabulary labels, code lookups against CSV reference tables, and logging, XML
 * escaping and HTML-to-text helpers. The constructor opens a CSV JDBC connection whose tables are
 * served by AcarenDafpicGrefTable. getInseeCode, getCodeGreta and getCodeAgence query that
 * connection with prepared statements and memoize each found code per input in maps held by the
 * instance. uninstall closes the statement and the connection, so it must come after the last
 * lookup.
 */
package fr.quanenix.education.acrennes.ged.dafpic.freemarker;

import fr.cybero.ecm.platform.core.helper.CyberoDirectoryMngtHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.nuxeo.ecm.automation.features.PlatformFunctions;

public class AcarenDafpicFunctions extends PlatformFunctions {
    /* Logger */
    private static final Log log = LogFactory.getLog(AcarenDafpicFunctions.class);

    /**
     * One connection shared by every lookup of this instance; only uninstall closes it.
     */
    private Connection conn;

    private Statement stmt;

    /**
     * Caches from input string to found code; a lookup that finds no row stores nothing, so the
     * same input is queried again on the next call.
     */
    private Map<String, String> inseeCodes;
    private Map<String, String> gretaCodes;
    private Map<String, String> agenceCodes;

    private static final String DEFAULT_CODE_INSEE = "";
    private static final String DEFAULT_CODE_GRETA = "";
    private static final String DEFAULT_CODE_AGENCE = "";
    private static final String DEFAULT_CODE_PUBLIC = "";
    private static final String DEFAULT_CODE_FUNCTION = "000";

    public AcarenDafpicFunctions() throws ClassNotFoundException, SQLException {
        super();
        // Loads the CSV JDBC driver so DriverManager can resolve the relique URL below; a missing
        // driver class makes construction fail with ClassNotFoundException.
        Class.forName("org.relique.jdbc.csv.CsvDriver");
        // The "class:" form makes the driver read each table through AcarenDafpicGrefTable rather
        // than from files in a directory.
        conn = DriverManager.getConnection("jdbc:relique:csv:class:" + AcarenDafpicGrefTable.class.getName());
        stmt = conn.createStatement();
        inseeCodes = new HashMap<String, String>();
        gretaCodes = new HashMap<String, String>();
        agenceCodes = new HashMap<String, String>();
    }
    
    /**
     * Looks up the localized labels of the given list of values.
     * 
     * @param voc
     *            Vocabulary name
     * @param key
     *            List of values
     */
    public String getVocabularyLabelList(String voc, String key) throws Exception {
        String label = "";

        if (StringUtils.isNotBlank(key)) {
            // voc may name several directories separated by ';', which are passed as an array, and
            // labels are resolved in French; a blank key skips the lookup.
            label = CyberoDirectoryMngtHelper.instance().getDirectoryEntriesLocalizedLabel(voc.split(";"), key, Locale.FRANCE);
        }

        return label;
    }

    /**
     * Get the nth label from the list of values.
     *
     * @param voc Vocabulary name
     * @param key List of values
     * @param index Index (starting at 1) of value to display from the list
     *
     * @return the label, or an empty string
     */
    public String getVocabularyLabelItem(String voc, String key, int index) throws Exception {
        String label = "";

        if (StringUtils.isNotBlank(key)) {
            List<String> list = CyberoDirectoryMngtHelper.instance().getDirectoryEntriesLocalizedLabelList(voc.split(";"), key, Locale.FRANCE);

            // index is 1-based: with three labels, index 3 reads list.get(2), while index 4 fails
            // this test and leaves the label unset.
            if (list.size() >= index) {
                label = list.get(index - 1);
            }
        }

        return label;
    }

    public String getInseeCode(String zipCode) throws Exception {
        String code = DEFAULT_CODE_INSEE;

        if (StringUtils.isNotBlank(zipCode)) {
            // Cache miss, which also covers inputs whose earlier query found no row.
            if (null == inseeCodes.get(zipCode)) {
                PreparedStatement query = conn.prepareStatement("SELECT CODE_POSTAL, CODE_INSEE, LIBELLE_INSEE FROM catalogue_CODES_INSEE"
                        + " WHERE CODE_POSTAL = ?");
                query.setString(1, zipCode);
                ResultSet results = query.executeQuery();
                // Only the first row is read, however many rows match the zip code.
                if (results.next()) {
                    code = results.getString("CODE_INSEE");
                    inseeCodes.put(zipCode, code);
                }
                results.close();
                query.close();
            } else {
                code = inseeCodes.get(zipCode);
            }
        }

        // Warns both for a blank zip code and for one with no matching row.
        if (DEFAULT_CODE_INSEE.equals(code)) {
            log.warn("Code INSEE non trouvé pour le code postal '" + (null != zipCode ? zipCode : "") + "'");
        }

        return code;
    }

    public String getCodeGreta(String title) throws Exception {
        String code = DEFAULT_CODE_GRETA;

        if (StringUtils.isNotBlank(title)) {
            if (null == gretaCodes.get(title)) {
                // Each apostrophe becomes a LIKE wildcard, so "Greta de l'Ille" searches for
                // "GRETA DE L%ILLE" and matches whatever characters stand there in the stored
                // sigle; no wildcard is added at the ends, so the rest must match in full.
                String sigle = noAccentCapitalized(title).replace("'", "%");    // Prise en compte de l'apostrophe.
                PreparedStatement query = conn.prepareStatement("SELECT REFERENCE FROM catalogue_CODES_ORGANISMES WHERE SIGLE LIKE ?");
                query.setString(1, sigle);
                ResultSet results = query.executeQuery();
                if (results.next()) {
                    code = results.getString("REFERENCE");
                    gretaCodes.put(title, code);
                }
                results.close();
                query.close();
            } else {
                code = gretaCodes.get(title);
            }
        }

        if (DEFAULT_CODE_GRETA.equals(code)) {
            log.warn("Code GRETA non trouvé pour le GRETA '" + (null != title ? title : "") + "'");
        }

        return code;
    }

    public String getCodeAgence(String title) throws Exception {
        String code = DEFAULT_CODE_AGENCE;

        if (StringUtils.isNotBlank(title)) {
            if (null == agenceCodes.get(title)) {
                String sigle = noAccentCapitalized(title);
                // Trace: "Agence de Rennes - Centre" becomes "AGENCE DE RENNES - CENTRE", then
                // "RENNES - CENTRE" once the prefix is removed and the result trimmed, then
                // "RENNES" after the split.
                sigle = sigle.replace("AGENCE DE", "").trim();
                sigle = sigle.split(" - ")[0];
                PreparedStatement query = conn.prepareStatement("SELECT REFERENCE FROM catalogue_CODES_ORGANISMES WHERE SIGLE LIKE ?");
                // The name is wrapped in wildcards, so any organisme whose sigle contains it
                // matches, and the first row wins.
                query.setString(1, "%" + sigle + "%");
                ResultSet results = query.executeQuery();
                if (results.next()) {
                    code = results.getString("REFERENCE");
                    agenceCodes.put(title, code);
                }
                results.close();
                query.close();
            } else {
                code = agenceCodes.get(title);
            }
        }

        if (DEFAULT_CODE_AGENCE.equals(code)) {
            log.warn("Code agence non trouvé pour l'agence '" + (null != title ? title : "") + "'");
        }

        return code;
    }

    public String getCodePublic(String publicCode) throws Exception {
        String code = DEFAULT_CODE_PUBLIC;

        if (StringUtils.isNotBlank(publicCode)) {
            code = publicCode;

            // Every non-blank code is passed through unchanged except "40", which is returned as
            // "42".
            if ("40".equals(publicCode)) {
                code = "42";
            }
        }

        return code;
    }

    public String getContactFunctionCode(String function) throws Exception {
        // Returns "000" whatever function is given.
        String code = DEFAULT_CODE_FUNCTION;

        return code;
    }

    public String logger(String level, String message) throws Exception {
        // Level names follow java.util.logging: "INFO", "WARNING" and "SEVERE" map to info, warn
        // and error, any other name logs nothing, and "ok" is returned in every case.
        if (level.equals(Level.INFO.getName())) {
            log.info(message);
        } else if (level.equals(Level.WARNING.getName())) {
            log.warn(message);
        } else if (level.equals(Level.SEVERE.getName())) {
            log.error(message);
        }

        return "ok";
    }

    public void uninstall() {
        // Both closes share one try, so a failure while closing the statement skips closing the
        // connection.
        try {
            if (null != stmt) {
                stmt.close();
            }
            if (null != conn) {
                conn.close();
            }
        } catch (SQLException e) {
            log.error("Failed to uninstall the DAFPIC automation/freemarker functions, error: " + e.getMessage());
        }
    }
    
    public String escapeXML(String xml) {
        return StringEscapeUtils.escapeXml(xml);
    }
    
    public String extractTextFromHTML(String html)  {
        // Jsoup parses the input as a whole document, and text() returns its text with the tags
        // dropped and the whitespace normalized.
        Document parse = Jsoup.parse(html);
        return parse.text();
    }
    
    /**
     * Retrait des accents et passage en Majuscule de la chaine passée en paramètre.
     */
    private String noAccentCapitalized(String raw)  {
    	
    	// Uppercasing first means only uppercase accented letters need mapping: "Éducation"
    	// becomes "ÉDUCATION", then "EDUCATION".
    	String temp = raw.toUpperCase();
    	
    	  	temp = temp.replaceAll("À|Á|Â|Ã|Ä|Å|Æ", "A");
    	  	temp = temp.replaceAll("È|É|Ê|Ë", "E");
    	  	temp = temp.replaceAll("Ì|Í|Î|Ï", "I");
    	  	temp = temp.replaceAll("Ò|Ó|Ô|Õ|Ö", "O");
    	  	temp = temp.replaceAll("Ù|Ú|Û|Ü", "U");
    	  	temp = temp.replace('Ý', 'Y');
    	  	temp = temp.replace('Ç', 'C');
    	
    	return temp;
    }

}
