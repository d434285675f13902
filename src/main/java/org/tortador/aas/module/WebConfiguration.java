/*
 * Supplies JAAS login configuration read from an XML file and installed as the process-wide
 * Configuration by init. Each application element gives a name, its own option name/value pairs
 * and an ordered list of loginmodule elements, each with a class, a control flag and module
 * options. refresh parses these into ApplicationMeta records keyed by application name. Names the
 * file does not define are answered by the configuration that was current before init. A single
 * shared instance holds all state, and init must run before getConfiguration.
 */
package org.tortador.aas.module;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.tortador.aas.AuthenticationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebConfiguration extends Configuration {

    /**
     * The single instance shared by init, getConfiguration and Configuration.setConfiguration;
     * refresh updates its state in place.
     */
    protected static WebConfiguration     configuration              = new WebConfiguration();

    /**
     * Configuration that was current before init, consulted for application names the file does
     * not define.
     */
    private Configuration                 defaultConfiguration;

    private String                        filePath;
    
    /**
     * Time of the last successful load in milliseconds. A missing file has lastModified 0, so with
     * this start value refresh loads nothing and raises no error.
     */
    private long                          refreshTime                = 0;

    /**
     * Keyed by application name; refresh adds or replaces entries but never removes them, so an
     * application taken out of the file keeps its last loaded entries.
     */
    private Map                           configData;

    /**
     * Set only after init's first refresh has finished; getConfiguration refuses to hand out the
     * instance before then.
     */
    private boolean                       initialized                = false;

    private static final String           APPLICATION_TAG            = "application";

    private static final String           MODULE_TAG                 = "loginmodule";

    private static final String           OPTION_TAG                 = "option";

    private static final String           NAME_ATTR                  = "name";

    private static final String           MODULE_CLASS_ATTR          = "class";

    private static final String           CTL_FLAG_ATTR              = "controlFlag";

    /**
     * Same attribute name as NAME_ATTR, read here from option elements.
     */
    private static final String           OPTION_KEY_ATTR            = "name";

    private static final String           OPTION_VALUE_ATTR          = "value";

    private static final String           REQUIRED_FLAG              = "required";

    private static final String           REQUISITE_FLAG             = "requisite";

    private static final String           SUFFICIENT_FLAG            = "sufficient";

    private static final String           OPTIONAL_FLAG              = "optional";

    /**
     * Protected, so callers reach the configuration through the static instance rather than
     * constructing their own.
     */
    protected WebConfiguration() {
        configData = new Hashtable();
    }

    /**
     * refresh runs before the instance is marked ready and installed, so a file that fails to
     * parse throws and leaves the global configuration as it was. The path and fallback are
     * already updated by then.
     */
    public static void init(String filePath) {
        try {
            // If the current configuration cannot be read, the fallback stays null and lookups for
            // unknown application names return null. A second init keeps the earlier fallback.
            Configuration current = Configuration.getConfiguration();
            // Skipping this instance keeps it from becoming its own fallback, which would make
            // lookups of unknown names and refresh recurse without end.
            if (current != configuration)
                configuration.defaultConfiguration = current;
        } catch (SecurityException e) {
        }
        configuration.filePath = filePath;
        configuration.refresh();
        configuration.initialized = true;
        Configuration.setConfiguration(configuration);
    }

    /**
     * Unlike Configuration.getConfiguration, this throws RuntimeException until init has finished.
     */
    public static Configuration getConfiguration() {
        if (!configuration.initialized)
            throw new RuntimeException("Configuration is not initialized.");
        return configuration;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // Names in the file take precedence over the fallback. An application with no loginmodule
        // elements yields an empty array, not null.
        if (configData.containsKey(name)) {
            ApplicationMeta meta = (ApplicationMeta) configData.get(name);
            return meta.getAppConfigurationEntries();
        } else {
            return defaultConfiguration == null ? null : defaultConfiguration.getAppConfigurationEntry(name);
        }
    }

    /**
     * Reads application-level options only from the file; unknown applications give null, with no
     * fallback.
     */
    public String getAppProperty(String appName, String key) {
        if (configData.containsKey(appName)) {
            ApplicationMeta meta = (ApplicationMeta) configData.get(appName);
            return meta.get(key);
        } else {
            return null;
        }
    }

    public void refresh() {
        File file = new File(filePath);
        // The file is read only when it is newer than the last successful load.
        if(refreshTime < file.lastModified()){
            // The current time is recorded rather than the file's own timestamp. A write in the
            // same millisecond as a load may therefore be missed. It is kept only once the file has
            // loaded, so a file that failed to load is read again on the next refresh.
            long loadTime = System.currentTimeMillis();
            Document document = null;
            try {
                // setFeature throws ParserConfigurationException when the parser lacks a feature,
                // and that ends the refresh with AuthenticationException.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // keep external entities and DTDs out of the configuration file
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                // Any parse failure throws before configData is touched, so the previously loaded
                // data and refreshTime stay as they were.
                document = factory.newDocumentBuilder().parse(
                        new File(filePath));
            } catch (ParserConfigurationException e) {
                throw new AuthenticationException(e);
            } catch (SAXException e) {
                throw new AuthenticationException(e);
            } catch (IOException e) {
                throw new AuthenticationException(e);
            }
            if (document != null) {
                // getElementsByTagName searches all descendants, so application elements are found
                // at any depth, in document order.
                NodeList appNodeList = document.getElementsByTagName(APPLICATION_TAG);
                Element currentElm = null;
                NodeList subElmList = null;
                Element subElm = null;
                int appNodeListLength = appNodeList.getLength();
                // Each application builds a fresh meta that replaces any earlier entry of the same
                // name, so when two application elements share a name the later one wins.
                for (int i = 0; i < appNodeListLength; i++) {
                    List moduleList = new ArrayList();
                    ApplicationMeta meta = new ApplicationMeta();
                    currentElm = (Element) appNodeList.item(i);
                    String appName = currentElm.getAttribute(NAME_ATTR);
                    // This also picks up option elements nested inside loginmodule elements, so
                    // module options are stored as application options too; a later option with
                    // the same name overwrites an earlier one.
                    subElmList = currentElm.getElementsByTagName(OPTION_TAG);
                    int listLength = subElmList.getLength();
                    for (int j = 0; j < listLength; j++) {
                        subElm = (Element) subElmList.item(j);
                        meta.put(subElm.getAttribute(OPTION_KEY_ATTR), subElm.getAttribute(OPTION_VALUE_ATTR));
                    }
                
                    subElmList = currentElm.getElementsByTagName(MODULE_TAG);
                    listLength = subElmList.getLength();
                    for (int j = 0; j < listLength; j++) {
                        subElm = (Element) subElmList.item(j);
                        String moduleName = subElm.getAttribute(MODULE_CLASS_ATTR);
                        String controlFlagStr = subElm.getAttribute(CTL_FLAG_ATTR);
                        LoginModuleControlFlag controlFlag = null;
                        // Flags match regardless of case, so "Required" gives REQUIRED. A missing
                        // or unknown flag throws IllegalArgumentException after earlier
                        // applications have already been replaced, and refreshTime is left
                        // unchanged, so the next refresh reads the file again.
                        if (REQUIRED_FLAG.equalsIgnoreCase(controlFlagStr)) {
                            controlFlag = LoginModuleControlFlag.REQUIRED;
                        } else if (REQUISITE_FLAG.equalsIgnoreCase(controlFlagStr)) {
                            controlFlag = LoginModuleControlFlag.REQUISITE;
                        } else if (SUFFICIENT_FLAG.equalsIgnoreCase(controlFlagStr)) {
                            controlFlag = LoginModuleControlFlag.SUFFICIENT;
                        } else if (OPTIONAL_FLAG.equalsIgnoreCase(controlFlagStr)) {
                            controlFlag = LoginModuleControlFlag.OPTIONAL;
                        } else
                            throw new IllegalArgumentException(controlFlagStr);
                        // Searched from the loginmodule element, so only options inside this
                        // module are collected.
                        NodeList moduleOptionList = subElm.getElementsByTagName(OPTION_TAG);
                        int optionListLength = moduleOptionList.getLength();
                        Map optionsMap = new HashMap();
                        for (int k = 0; k < optionListLength; k++) {
                            Element optionElm = (Element) moduleOptionList.item(k);
                            optionsMap.put(optionElm.getAttribute(OPTION_KEY_ATTR), optionElm.getAttribute(OPTION_VALUE_ATTR));
                        }
                        // A loginmodule without a class attribute gives an empty name, which the
                        // AppConfigurationEntry constructor rejects with IllegalArgumentException.
                        AppConfigurationEntry moduleEntry = new AppConfigurationEntry(moduleName, controlFlag, optionsMap);
                        moduleList.add(moduleEntry);
                    }
                    // The array keeps document order, which JAAS follows when running the modules.
                    AppConfigurationEntry[] moduleArray = (AppConfigurationEntry[]) moduleList.toArray(new AppConfigurationEntry[0]);
                    meta.setAppConfigurationEntries(moduleArray);
                    configData.put(appName, meta);
                }
                refreshTime = loadTime;
            }
        }
       
        // The fallback is refreshed on every call, even when the file itself was not reloaded.
        if (defaultConfiguration != null)
            defaultConfiguration.refresh();
    }

    /**
     * Holds one application's login module entries and its string options. The options sit in a
     * Hashtable, so null keys or values are rejected.
     */
    class ApplicationMeta {

        AppConfigurationEntry[] appConfigurationEntries;

        Map                     appOptions = new Hashtable();

        public ApplicationMeta() {
        }

        public void setAppConfigurationEntries(
                AppConfigurationEntry[] appConfigurationEntries) {
            this.appConfigurationEntries = appConfigurationEntries;
        }

        public AppConfigurationEntry[] getAppConfigurationEntries() {
            return appConfigurationEntries;
        }

        public void put(String key, String value) {
            appOptions.put(key, value);
        }

        public String get(String key) {
            return (String) appOptions.get(key);
        }

        /**
         * Combines element hashes with multiplier 31 in the same way as Arrays.hashCode; for two
         * entries hashing to 2 and 3 the result is (31*1+2)*31+3 = 1026, and a null array gives 0.
         */
        private int hashCode(Object[] objs) {
            final int prime = 31;
            if (objs == null)
                return 0;
            int result = 1;
            for (int i = 0; i < objs.length; i++)
                result = prime * result
                        + ((objs[i] == null) ? 0 : objs[i].hashCode());
            return result;
        }

        @Override
        public int hashCode() {
            // Mixes the same two fields that equals compares, so equal metas hash alike.
            final int prime = 31;
            int result = 1;
            result = prime
                    * result
                    + hashCode(appConfigurationEntries);
            result = prime * result
                    + ((appOptions == null) ? 0 : appOptions.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ApplicationMeta other = (ApplicationMeta) obj;
            // Entries are compared element by element, and options by map content.
            if (!Arrays.equals(appConfigurationEntries,
                    other.appConfigurationEntries))
                return false;
            if (appOptions == null) {
                if (other.appOptions != null)
                    return false;
            } else if (!appOptions.equals(other.appOptions))
                return false;
            return true;
        }

    }

}
