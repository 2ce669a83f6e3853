/*
 * Drives SapIDocsSaxWriter with SAX events from a JDK parser over inline XML and checks the
 * fixed-width flat text it produces, line by line. Each writer gets the schema and configuration
 * shared with SapIDocsSaxReaderTest plus the properties from props(). write() splits the output
 * into lines so tests can index the 524-character control record and the data records after it.
 * Data lines are checked against head(), which builds the 63-character segment header. Warnings
 * from the error handler collect in the warnings list, which starts empty for each test because
 * JUnit 4 makes a new instance per test method.
 */
package org.talend.transform.io.idocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.junit.Test;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SapIDocsSaxWriterTest {

    private final List<String> warnings = new ArrayList<>();

    private static Map<String, Object> props() {
        Map<String, Object> props = new HashMap<>();
        props.put(SapIDocsEnvironment.SAP_CLIENT, "800");
        props.put(SapIDocsEnvironment.SAP_RCVPRN, "PARTNER01");
        props.put(SapIDocsEnvironment.SAP_CREDAT, "20261201");
        return props;
    }

    private void parse(String xml, SapIDocsSaxWriter writer) throws Exception {
        // Only warnings are collected; errors and fatal errors fall back to DefaultHandler, which
        // ignores the former and throws the latter.
        writer.setErrorHandler(new DefaultHandler() {
            @Override
            public void warning(SAXParseException e) {
                warnings.add(e.getMessage());
            }
        });
        // The default factory is not namespace-aware, so element names reach the writer as qNames,
        // which its base class matches on.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(writer);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    private String[] write(String xml, SapIDocsConfiguration config) throws Exception {
        StringWriter out = new StringWriter();
        parse(xml, new SapIDocsSaxWriter(SapIDocsSaxReaderTest.schema(), out, config, props()));
        // split drops the trailing empty string after the final newline, so the array holds
        // exactly one entry per record.
        return out.toString().split("\n");
    }

    /** The 63 wide start of a data line. */
    private static String head(String segnam, int docnum, int segnum, int psgnum, String hlevel) {
        // Widths: segment name 30, the client 800 from props(), document number 16, segment number
        // 6, parent segment number 6, then the two-character level; 30+3+16+6+6+2 = 63.
        return String.format("%-30s800%016d%06d%06d%s", segnam, docnum, segnum, psgnum, hlevel);
    }

    private static String spaces(int count) {
        return " ".repeat(count);
    }

    @Test
    public void writesTwoIDocsWithControlDefaultsNumbersAndLevels() throws Exception {
        String[] lines = write("<IDOCS><ZORDERS01><EDI_DC40><SNDPRN>OTHER</SNDPRN></EDI_DC40>"
                + "<Z1HDR><ORDNR>A1</ORDNR><ORDDAT>2026-12-17</ORDDAT><ORDTIM>09:30:00</ORDTIM><TOTAL>-12.5</TOTAL></Z1HDR>"
                + "<ZITEM_GRP><Z1ITM><POSNR>10</POSNR><DELTA>-4</DELTA></Z1ITM>"
                + "<Z1SCH><EDATU>2026-12-18</EDATU></Z1SCH><Z1SCH><EZEIT>14:00:00</EZEIT></Z1SCH></ZITEM_GRP>"
                + "<ZITEM_GRP><Z1ITM><MATNR>MAT-2</MATNR></Z1ITM></ZITEM_GRP></ZORDERS01>"
                + "<ZORDERS01><EDI_DC40><CRETIM>101500</CRETIM></EDI_DC40><Z1HDR><ORDNR>A2</ORDNR></Z1HDR></ZORDERS01></IDOCS>",
                SapIDocsSaxReaderTest.config());

        // Two control records, plus five data lines for the first IDoc and one for the second,
        // give 8.
        assertEquals(8, lines.length);
        String control = lines[0];
        assertEquals(524, control.length());
        // The control name is padded to 10, then come client 800 and document number 1 in 16
        // digits.
        assertEquals("EDI_DC40  8000000000000000001", control.substring(0, 29));
        assertEquals("2", control.substring(35, 36)); // DIRECT
        assertEquals("ZORDERS01", control.substring(39, 69).trim()); // IDOCTYP
        assertEquals("ZORDERS", control.substring(99, 129).trim()); // MESTYP
        assertEquals("OTHER", control.substring(162, 172).trim()); // SNDPRN, given
        assertEquals("PARTNER01", control.substring(277, 287).trim()); // RCVPRN, from the properties
        assertEquals("20261201", control.substring(378, 386)); // CREDAT
        // This IDoc gives no CRETIM, so only its shape is checked.
        assertTrue(control.substring(386, 392).matches("\\d{6}")); // CRETIM, now
        // XML Z1HDR becomes Z2HDR000. ORDNR pads to 10, the date and time lose their separators,
        // the absent CURCY stays as 5 spaces, and -12.5 is written with a trailing minus; trim()
        // drops whatever pads the end.
        assertEquals(head("Z2HDR000", 1, 1, 0, "01") + "A1        20261217     09300012.5-", lines[1].trim());
        // POSNR 10 is zero-filled to 6. Empty MATNR (18) and MENGE (13) make the 31 spaces, and -4
        // becomes 0004-.
        assertEquals(head("Z2ITM000", 1, 2, 0, "02") + "000010" + spaces(31) + "0004-", lines[2]);
        // Each schedule line names its item's segment number 2 as parent and sits one level
        // deeper.
        assertEquals(head("Z2SCH000", 1, 3, 2, "03") + "20261218", lines[3]);
        assertEquals(head("Z2SCH000", 1, 4, 2, "03") + spaces(8) + "140000", lines[4]);
        // Segment numbers keep counting within the IDoc. MAT-2 is padded to 18, then the absent
        // MENGE and DELTA are trimmed away.
        assertEquals(head("Z2ITM000", 1, 5, 0, "02") + spaces(6) + "MAT-2" + spaces(13), lines[5]);
        // The second control record carries document number 2 and the CRETIM given in the XML.
        assertEquals("0000000000000002", lines[6].substring(13, 29));
        assertEquals("101500", lines[6].substring(386, 392));
        // Segment numbering restarts at 1 for the new document; the padding of the last non-empty
        // field is kept.
        assertEquals(head("Z2HDR000", 2, 1, 0, "01") + "A2        ", lines[7]);
    }

    @Test
    public void anEmptyLoopOpensNoLevel() throws Exception {
        String[] lines = write("<IDOCS><ZORDERS01><EDI_DC40/><Z1HDR/><ZITEM_GRP/><ZITEM_GRP/>"
                + "<ZITEM_GRP><Z1ITM/><Z1SCH/></ZITEM_GRP><ZITEM_GRP/></ZORDERS01>"
                + "<ZORDERS01><EDI_DC40/><Z1HDR/></ZORDERS01></IDOCS>", SapIDocsSaxReaderTest.config());

        // The two empty ZITEM_GRP loops wrote nothing, so the item is segment 2. Its line is only
        // the header, because every field is empty and trimmed.
        assertEquals(head("Z2ITM000", 1, 2, 0, "02"), lines[2]);
        assertEquals(head("Z2SCH000", 1, 3, 2, "03"), lines[3]);
        // lines[4] is the second control record, since the trailing empty loop of the first IDoc
        // added no line.
        assertEquals(head("Z2HDR000", 2, 1, 0, "01"), lines[5]);
    }

    @Test
    public void writesBackWhatTheReaderReadsToAWriterOrAStreamInTheEncoding() throws Exception {
        StringWriter xml = new StringWriter();
        // Reads the flat file into a DOM and serializes it as XML, so the writer can turn it back
        // into flat text.
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(SapIDocsSaxReaderTest.read(SapIDocsSaxReaderTest.schema(),
                        new StreamSource(SapIDocsSaxReaderTest.FLAT_FILE), null)),
                new StreamResult(xml));
        // Zero trimming is off so that the file's trailing zero fields come back as they were.
        SapIDocsConfiguration config = SapIDocsSaxReaderTest.config().setTrimTrailingZeroFields(false);
        String flat = Files.readString(SapIDocsSaxReaderTest.FLAT_FILE.toPath());
        // The join restores the final newline that split removed.
        assertEquals(flat, String.join("\n", write(xml.toString(), config)) + "\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parse("<ZORDERS01><EDI_DC40/><Z1HDR><CURCY>Grüße</CURCY></Z1HDR></ZORDERS01>",
                new SapIDocsSaxWriter(SapIDocsSaxReaderTest.schema(), out, config.setEncoding("ISO-8859-1"), props()));
        String[] lines = new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("\n");
        // CURCY sits after ORDNR (10) and ORDDAT (8), hence the 18 spaces.
        assertEquals(head("Z2HDR000", 1, 1, 0, "01") + spaces(18) + "Grüße", lines[1]);
        // In ISO-8859-1 each character is one byte: 524 for the control record, its newline, the
        // data line and its newline.
        assertEquals(525 + 1 + lines[1].length(), out.size());
    }

    @Test
    public void trailingEmptyAndZeroFieldsAreDroppedAsConfigured() throws Exception {
        String xml = "<ZORDERS01><EDI_DC40/><ZITEM_GRP><Z1ITM><POSNR>10</POSNR><MATNR/><MENGE> </MENGE><DELTA>0</DELTA>"
                + "</Z1ITM></ZITEM_GRP></ZORDERS01>";
        String item = head("Z2ITM000", 1, 1, 0, "02") + "000010";

        String[] both = write(xml, SapIDocsSaxReaderTest.config());
        // Trimming leaves the control record at full width.
        assertEquals(524, both[0].length());
        // With both trims on, MATNR, MENGE and DELTA all drop, leaving only the item number.
        assertEquals(item, both[1]);
        // With zero trimming off, DELTA stays as 00000, so the empty fields before it are no
        // longer trailing and stay too.
        assertEquals(item + spaces(31) + "00000",
                write(xml, SapIDocsSaxReaderTest.config().setTrimTrailingZeroFields(false))[1]);
        // With empty trimming off, the 31 spaces stay, while DELTA, being zero, is still dropped.
        assertEquals(item + spaces(31),
                write(xml, SapIDocsSaxReaderTest.config().setTrimTrailingEmptyFields(false))[1]);
        assertEquals(item + spaces(31) + "00000", write(xml, SapIDocsSaxReaderTest.config()
                .setTrimTrailingEmptyFields(false).setTrimTrailingZeroFields(false))[1]);
    }

    @Test
    public void badValuesAreWarningsAndTheWriteGoesOn() throws Exception {
        String[] lines = write("<ZORDERS01><EDI_DC40/><Z1HDR><ORDNR>A1</ORDNR><ORDDAT>2026-1x-01</ORDDAT>"
                + "<CURCY>EURO-X</CURCY><ORDTIM>noon</ORDTIM></Z1HDR></ZORDERS01>", SapIDocsSaxReaderTest.config());

        // One warning per bad value, in document order, and the write still finishes.
        assertEquals(3, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).startsWith("1603: ") && warnings.get(0).contains("ORDDAT"));
        assertTrue(warnings.get(1), warnings.get(1).startsWith("1601: ") && warnings.get(1).contains("CURCY"));
        assertTrue(warnings.get(2), warnings.get(2).startsWith("1604: ") && warnings.get(2).contains("ORDTIM"));
        // The unparsable date and time are filled with ? to their widths 8 and 6, and the
        // over-long currency is cut to its 5 characters.
        assertEquals(head("Z2HDR000", 1, 1, 0, "01") + "A1        ????????EURO-??????", lines[1]);
    }

    @Test
    public void aRecordThatIsNeitherSegmentNorLoopIsNoIDoc() throws Exception {
        // A record holding only an optional copy of itself, with no segment or loop shape.
        Schema nested = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"ZROOT\",\"fields\":["
                + "{\"name\":\"ZROOT\",\"type\":[\"null\",\"ZROOT\"]}]}");
        try {
            parse("<ZROOT><ZROOT/></ZROOT>", new SapIDocsSaxWriter(nested, new StringWriter(),
                    SapIDocsSaxReaderTest.config(), props()));
            fail();
        } catch (SaxWriterException e) {
            // The failure is expected to name ZORDERS01, the IDOCTYP seen in the control record of
            // the first test.
            assertTrue(e.getMessage(), e.getMessage().contains("ZORDERS01"));
        }
    }
}
