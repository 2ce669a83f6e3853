/*
 * Runs the reader as the host does over a sample flat file of two IDocs, building a DOM through a
 * transformer handler so that XPath can check it. The tests cover converted values, loops, short
 * lines, a bad date that warns while reading goes on, and errors that name where the input is
 * wrong.
 */
package org.talend.transform.io.idocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import org.apache.avro.Schema;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SapIDocsSaxReaderTest {

    /**
     * The paths are relative, so the tests must run from the project root.
     */
    static final File SCHEMA = new File("example/data/ZORDERS01.avsc");
    static final File FLAT_FILE = new File("example/data/ZORDERS01.txt");

    static Schema schema() throws Exception {
        return new Schema.Parser().parse(SCHEMA);
    }

    /**
     * Only the IDoc and message types are set; encoding and the trim flags are left unset.
     */
    static SapIDocsConfiguration config() {
        return new SapIDocsConfiguration().setIdoctyp("ZORDERS01").setMestyp("ZORDERS");
    }

    /** Reads the flat text as the host does, under one parent element, into a DOM. */
    static Document read(Schema schema, StreamSource input, DefaultHandler errorHandler) throws Exception {
        TransformerHandler toDom = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        DOMResult result = new DOMResult();
        toDom.setResult(result);
        SapIDocsSaxReader reader = new SapIDocsSaxReader(schema, config(), Collections.emptyMap());
        reader.setContentHandler(toDom);
        reader.setErrorHandler(errorHandler);
        reader.setParentElements("IDOCS");
        reader.parse(input);
        return (Document) result.getNode();
    }

    static String text(Document doc, String xpath) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
    }

    private static String sampleWithLine2(String from, String to) throws Exception {
        String flat = Files.readString(FLAT_FILE.toPath());
        int line2 = flat.indexOf('\n') + 1;
        return flat.substring(0, line2) + flat.substring(line2).replaceFirst(from, to);
    }

    @Test
    public void readsEachIDocAsOneRootElementWithConvertedValues() throws Exception {
        Document doc = read(schema(), new StreamSource(FLAT_FILE), null);

        assertEquals("2", text(doc, "count(/IDOCS/ZORDERS01)"));
        // The second IDoc's DOCNUM is expected as 2, zero-padded to 16 digits.
        assertEquals("0000000000000002", text(doc, "/IDOCS/ZORDERS01[2]/EDI_DC40/DOCNUM"));
        assertEquals("PARTNER01", text(doc, "/IDOCS/ZORDERS01[1]/EDI_DC40/RCVPRN"));
        String hdr = "/IDOCS/ZORDERS01[1]/Z1HDR/";
        // Dates and times gain their separators on reading.
        assertEquals("2026-12-01", text(doc, hdr + "ORDDAT"));
        assertEquals("09:30:00", text(doc, hdr + "ORDTIM"));
        assertEquals("1250.50", text(doc, hdr + "TOTAL"));
        // A field beyond the end of a short line gives no element.
        assertEquals("0", text(doc, "count(" + hdr + "REMARK)"));
        assertEquals("Rush order", text(doc, "/IDOCS/ZORDERS01[2]/Z1HDR/REMARK"));
        // The repeating loop holds its parent segment and the repeating child segments.
        assertEquals("2", text(doc, "count(/IDOCS/ZORDERS01[1]/ZITEM_GRP)"));
        assertEquals("2", text(doc, "count(/IDOCS/ZORDERS01[1]/ZITEM_GRP[1]/Z1SCH)"));
        assertEquals("1", text(doc, "count(/IDOCS/ZORDERS01[2]/ZITEM_GRP)"));
        String item = "/IDOCS/ZORDERS01[1]/ZITEM_GRP[1]/Z1ITM/";
        assertEquals("10", text(doc, item + "POSNR"));
        // DELTA is expected with its sign in front, since fromDEC moves a trailing sign.
        assertEquals("-3", text(doc, item + "DELTA"));
        assertEquals("MAT-100", text(doc, item + "MATNR"));
        assertEquals("2026-12-20", text(doc, "/IDOCS/ZORDERS01[1]/ZITEM_GRP[1]/Z1SCH[2]/EDATU"));
    }

    @Test
    public void badDateIsOneWarningAtItsLineAndReadingGoesOn() throws Exception {
        // Collects warnings instead of printing them, so their count, line and message can be
        // checked.
        List<SAXParseException> warnings = new ArrayList<>();
        DefaultHandler collect = new DefaultHandler() {
            @Override
            public void warning(SAXParseException e) {
                warnings.add(e);
            }
        };
        String flat = sampleWithLine2("20261201EUR", "2026X201EUR");

        Document doc = read(schema(), new StreamSource(new StringReader(flat)), collect);

        assertEquals(1, warnings.size());
        assertEquals(2, warnings.get(0).getLineNumber());
        assertTrue(warnings.get(0).getMessage().contains("ORDDAT"));
        // The bad date is kept as question marks rather than dropped, and the second IDoc still
        // follows.
        assertEquals("????-??-??", text(doc, "/IDOCS/ZORDERS01[1]/Z1HDR/ORDDAT"));
        assertEquals("EUR", text(doc, "/IDOCS/ZORDERS01[1]/Z1HDR/CURCY"));
        assertEquals("2", text(doc, "count(/IDOCS/ZORDERS01)"));
    }

    @Test
    public void errorsNameWhereTheInputIsWrong() throws Exception {
        String flat = Files.readString(FLAT_FILE.toPath());
        try {
            read(schema(), new StreamSource(new StringReader("XDI_DC40" + flat.substring(8))), null);
            fail();
        } catch (SapIDocsSaxReaderException e) {
            assertEquals(1, e.getLineNumber());
            assertTrue(e.getMessage().contains("XDI_DC40  800"));
        }
        try {
            // A schema that is a plain string, not a record, is rejected, and the message names
            // its type.
            read(new Schema.Parser().parse("\"string\""), new StreamSource(FLAT_FILE), null);
            fail();
        } catch (SapIDocsSaxReaderException e) {
            assertTrue(e.getMessage().contains("STRING"));
        }
        // A handler that rejects a warning stops the read.
        DefaultHandler reject = new DefaultHandler() {
            @Override
            public void warning(SAXParseException e) throws SAXParseException {
                throw e;
            }
        };
        try {
            // A bad time warns, and a handler that rethrows turns the warning into a reader
            // exception at that line.
            read(schema(), new StreamSource(new StringReader(sampleWithLine2("093000", "09300X"))), reject);
            fail();
        } catch (SapIDocsSaxReaderException e) {
            assertEquals(2, e.getLineNumber());
            assertTrue(e.getMessage().contains("ORDTIM"));
        }
    }
}
