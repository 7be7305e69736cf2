package util;

import gui.editor.DataEditor;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import path.ResPath;

/**
 * <p>The program info class is a class which is used to get and put global
 * reference information.  It is based on a hash map class which maps unique
 * keys to values of strings.  Only the keys initialized in the static block
 * can be set.</p>
 */
public class ProgramInfo {
    // set to true to act as the public version when not running from a jar
    private static boolean SIMULATE_PUBLIC_IN_NETBEANS = false;

    /**
     * The keys put in the static block are the only keys put() will accept.
     */
    private static HashMap<String, String> info = new HashMap<String, String>();

    // whether the public version or the Pro version is being used:
    private static boolean is_public = false;

    // true if data saving is enabled
    private static boolean is_saving_enabled = true;

    /**
     * The version num is the main version number.
     */
    private static String version_num = "7.4";    


    static {
        // initialize using some default values.  The version info file will overwrite these.
        info.put("TSC_VERSION","");
        info.put("TSC_VERSION_NUMBER","");
        info.put("TSC_MEM_AVAILABLE_BYTES","");
        info.put("TSC_JVM_VERSION", "");
        info.put("TSC_ICON_FILENAME", "");
        info.put("TSC_LICENSEE","");
        info.put("TSC_ICON_FILENAME","");
        info.put("TSC_WEBSITE_URL","");
        info.put("TSC_WEBSITE_USERNAME","");
        info.put("TSC_WEBSITE_PASSWORD","");
        info.put("TSC_NOTICE_TEXT", "");
        info.put("TSC_DEFAULT_DATAPACK", "");
        info.put("TSC_BASE_SQLITE_DATABASE", "");
        info.put("SERVER_NEW_SETTINGS", "");
        info.put("SERVER_TEMP_SETTINGS", "");
        info.put("SERVER_USED_SETTINGS", "");
        info.put("SERVER_OUTPUT_SETTINGS", "");
        info.put("SERVER_PDF_OUTPUT", "");
        info.put("SERVER_PDF_TEMP", "");
        info.put("SERVER_DATAPACKS", "");
        info.put("SERVER_COL_PACKS", "");
        info.put("SERVER_COL_OUTPUT", "");

        try {
            // Calling JavaVMOptions.isJar() here runs JavaVMOptions' static initializer first, if
            // it has not run yet, and that changes the class and library paths.
            if(!JavaVMOptions.isJar() && SIMULATE_PUBLIC_IN_NETBEANS)
                is_public = true;
            else
                is_public = !DataEditor.doIExist();
        } catch (ClassNotFoundException cnfe) {
            // the DataEditor is not available
            is_public = true;
        } catch (NoClassDefFoundError e) {
            // Catching the Error covers DataEditor failing to link, not only failing to load.
            is_public = true;
        }

        // enable data saving
        is_saving_enabled = true;

        // These runtime values are set before the version-info file is parsed, so the file can
        // overwrite them.
        ProgramInfo.put("TSC_MEM_AVAILABLE_BYTES",""+Runtime.getRuntime().maxMemory());
        ProgramInfo.put("TSC_JVM_VERSION", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        ProgramInfo.put("TSC_VERSION_NUMBER", version_num);
        // With version_num "7.4", this gives "7.4" for the public version and "PRO7.4" otherwise.
        if(is_public)
            ProgramInfo.put("TSC_VERSION", ProgramInfo.get("TSC_VERSION_NUMBER"));
        else
            ProgramInfo.put("TSC_VERSION", "PRO"+ProgramInfo.get("TSC_VERSION_NUMBER"));

        try {
            XMLReader reader=XMLReaderFactory.createXMLReader();
            ProgramInfoHandler handler=new ProgramInfoHandler();
            reader.setContentHandler(handler);
            // Resolving every entity to empty input keeps DTDs and external entities from being
            // fetched.
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException {
                    // external entities and DTDs resolve to nothing
                    return new InputSource(new StringReader(""));
                }
            });
            reader.parse(new InputSource(FileUtils.getInputStream(ResPath.getPath("settings_xml.versioninfo"))));
        } catch (Exception e) {
            Debug.critical("Unable to read "+ResPath.getPath("settings_xml.versioninfo")+".  Exception was: "+
                            e.toString());
            // An exception thrown from a static initializer fails class initialization, so
            // ProgramInfo cannot be used if the version info cannot be read.
            throw new RuntimeException(e.toString());
        }

        // clear the icon filename if the file does not exist
        if(!FileUtils.doesFileExist(ProgramInfo.get("TSC_ICON_FILENAME")))
            ProgramInfo.put("TSC_ICON_FILENAME", "");
    }

    public static boolean isPublic() {
        return is_public;
    }

    public static boolean isSavingEnabled() {
        return is_saving_enabled;
    }

    public static void setSavingEnabled(boolean new_status) {
        is_saving_enabled = new_status;
    }


    /**
     * Returns false and only logs for unknown keys. Known keys may be set to null.
     */
    public static boolean put(String key, String value) {
        if(info.containsKey(key)) {
            info.put(key, value);
            return true;
        } else {
            Debug.print("WARNING: attempted to add an unknown ProgramInfo key: "+key+" with value: "+value);
            return false;
        }
    }

    /**
     * Returns null for a key that was never registered.
     */
    public static String get(String key) {
        return info.get(key);
    }

    public static File getDir(String key) {
        // An unregistered key passes null to the File constructor, which throws
        // NullPointerException.
        File dir = new File(info.get(key));
        return dir;

    }

    private ProgramInfo() {}

    protected static class ProgramInfoHandler implements ContentHandler {
        String tempText;
        boolean accumulateText=false;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Only keyval elements are used, matched by qualified name without regard to case. A
            // missing key attribute makes put() reject the entry.
            if(qName.equalsIgnoreCase("keyval")){
                String key = attributes.getValue("key");
                String value = attributes.getValue("value");
                ProgramInfo.put(key, value);
            }
        }


        public void characters(char ch[], int start, int length)
            throws SAXException {
        }
        
        public void endElement(String uri, String localName, String qName) throws SAXException {

        }

        public void endDocument() throws SAXException {

        }
        public void endPrefixMapping(String arg0) throws SAXException {
        }
        public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException {
        }
        public void processingInstruction(String arg0, String arg1) throws SAXException {
        }
        public void setDocumentLocator(Locator arg0) {
        }
        public void skippedEntity(String arg0) throws SAXException {
        }
        public void startDocument() throws SAXException {
        }
        public void startPrefixMapping(String arg0, String arg1) throws SAXException {
        }

    }
}
