import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.SapIDocsRepConfig;
import org.talend.transform.io.idocs.SapIDocsConfiguration;
import org.talend.transform.io.idocs.SapIDocsSaxReader;
import org.talend.transform.io.idocs.SapIDocsSaxWriter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The start: does the host's part, and no more, for one read or one write of SAP IDoc flat text.
 * <pre>
 *   read SCHEMA FLATFILE SETTINGS   prints the IDocs of the flat file as one XML document
 *   write SCHEMA XMLFILE SETTINGS   prints the flat IDoc text of the XML document
 * </pre>
 * SETTINGS is a .properties file: encoding, idoctyp, cimtyp, mestyp, trimTrailingEmptyFields and
 * trimTrailingZeroFields fill the representation's settings; all of it, with the context.sap_*
 * keys, is the props map of the reader and the writer. Warnings go to standard error.
 */
public class IDocsExample {

    /** The element around the IDocs, so that a file of several IDocs is one XML document. */
    private static final String PARENT_ELEMENT = "IDOCS";

    public static void main(String[] args) throws Exception {
        if (args.length != 4 || !(args[0].equals("read") || args[0].equals("write"))) {
            System.err.println("usage: read SCHEMA FLATFILE SETTINGS | write SCHEMA XMLFILE SETTINGS");
            System.exit(2);
        }
        Schema schema = new Schema.Parser().parse(new File(args[1]));
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[3])) {
            settings.load(in);
        }
        SapIDocsRepConfig repConfig = new SapIDocsRepConfig(settings.getProperty("encoding"),
                settings.getProperty("idoctyp"), settings.getProperty("cimtyp"), settings.getProperty("mestyp"),
                Boolean.parseBoolean(settings.getProperty("trimTrailingEmptyFields")),
                Boolean.parseBoolean(settings.getProperty("trimTrailingZeroFields")));
        SapIDocsConfiguration config = (SapIDocsConfiguration) SapIDocsConfiguration.from(new ElementIOConfig(repConfig));
        Map<String, Object> props = new HashMap<>();
        settings.forEach((key, value) -> props.put((String) key, value));
        ErrorHandler warningsToStderr = new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
                System.err.println("warning: " + e.getMessage());
            }

            @Override
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        };

        if (args[0].equals("read")) {
            TransformerHandler xmlOut = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            xmlOut.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            xmlOut.getTransformer().setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            xmlOut.setResult(new StreamResult(System.out));
            SapIDocsSaxReader reader = new SapIDocsSaxReader(schema, config, props);
            reader.setContentHandler(xmlOut);
            reader.setErrorHandler(warningsToStderr);
            reader.setParentElements(PARENT_ELEMENT);
            reader.parse(new StreamSource(new File(args[2])));
            System.out.println();
        } else {
            SapIDocsSaxWriter writer = new SapIDocsSaxWriter(schema, System.out, config, props);
            writer.setErrorHandler(warningsToStderr);
            XMLReader xmlIn = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlIn.setContentHandler(writer);
            xmlIn.parse(new InputSource(new File(args[2]).toURI().toString()));
        }
    }
}
