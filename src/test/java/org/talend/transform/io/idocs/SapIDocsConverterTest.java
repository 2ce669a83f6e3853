/*
 * Pins the converter's text form for each IDoc field type and the error code it keeps. One
 * converter is shared by all checks, so each one reads getLastError right after the conversion
 * under test.
 */
package org.talend.transform.io.idocs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SapIDocsConverterTest {

    private final SapIDocsConverter converter = new SapIDocsConverter();

    private void assertConverts(String expected, String actual, int expectedError) {
        assertEquals(expected, actual);
        assertEquals(expectedError, converter.getLastError());
    }

    @Test
    public void numcIsZeroPaddedWithTheSignAtTheEnd() {
        // NUMC pads with zeros on the left and puts the sign last: -12 in width 5 gives 0012-. A
        // value too long, such as -1234 in width 4, keeps its first four chars and is flagged as
        // truncated.
        assertConverts("0012-", converter.toNUMC("-12", 5), SapIDocsConverter.SUCCESS);
        assertConverts("-123", converter.toNUMC("-1234", 4), SapIDocsConverter.TRUNCATION_ERROR);
        assertConverts("-12", converter.fromNUMC("0012-"), SapIDocsConverter.SUCCESS);
        assertConverts("0", converter.fromNUMC("000000"), SapIDocsConverter.SUCCESS);
    }

    @Test
    public void decDropsLeadingZerosAndMovesTheSign() {
        // DEC drops leading zeros and pads with blanks on the right, so 007.5 in width 6 becomes
        // 7.5 and three blanks; the sign moves to the end, and a blank field reads as 0.
        assertConverts("7.5   ", converter.toDEC("007.5", 6), SapIDocsConverter.SUCCESS);
        assertConverts("3-    ", converter.toDEC("-3", 6), SapIDocsConverter.SUCCESS);
        assertConverts("12345", converter.toDEC("123456", 5), SapIDocsConverter.TRUNCATION_ERROR);
        assertConverts("-3", converter.fromDEC("3-   "), SapIDocsConverter.SUCCESS);
        assertConverts("0", converter.fromDEC("   "), SapIDocsConverter.SUCCESS);
    }

    @Test
    public void datesAndTimesLoseAndGainTheirSeparators() {
        // An unparsable date or time fills the field with question marks and sets its own error
        // code, while an empty date stays blank; fromDATS given only year and month adds day 01.
        assertConverts("20261217", converter.toDATS("2026-12-17", 8), SapIDocsConverter.SUCCESS);
        assertConverts("        ", converter.toDATS("", 8), SapIDocsConverter.SUCCESS);
        assertConverts("????????", converter.toDATS("2026-1x-17", 8), SapIDocsConverter.UNSUPPORTED_DATE_FORMAT);
        assertConverts("123045", converter.toTIMS("12:30:45.250Z", 6), SapIDocsConverter.SUCCESS);
        assertConverts("??????", converter.toTIMS("noon", 6), SapIDocsConverter.UNSUPPORTED_TIME_FORMAT);
        assertConverts("2026-12-17", converter.fromDATS("20261217"), SapIDocsConverter.SUCCESS);
        assertConverts("2026-12-01", converter.fromDATS("202612"), SapIDocsConverter.SUCCESS);
        assertConverts("0000-00-00", converter.fromDATS("  "), SapIDocsConverter.SUCCESS);
        assertConverts("????-??-??", converter.fromDATS("2026121"), SapIDocsConverter.UNSUPPORTED_DATE_FORMAT);
        assertConverts("12:30:45", converter.fromTIMS("123045"), SapIDocsConverter.SUCCESS);
        assertConverts("??:??:??", converter.fromTIMS("12:30"), SapIDocsConverter.UNSUPPORTED_TIME_FORMAT);
    }

    @Test
    public void charAndRawConversionsResetTheLastError() {
        // The failing parse just before is expected to be cleared, so CHAR and RAW calls report
        // SUCCESS and a stale error never reaches the next field.
        converter.fromDATS("bad");
        assertConverts(" x", converter.fromCHAR(" x  "), SapIDocsConverter.SUCCESS);
        converter.fromTIMS("bad");
        assertConverts("AP8=", converter.fromRAW(new char[] {0, 255}), SapIDocsConverter.SUCCESS);
        assertConverts("ab  ", converter.toCHAR("ab", 4), SapIDocsConverter.SUCCESS);
        assertConverts("abc", converter.toCHAR("abcd", 3), SapIDocsConverter.TRUNCATION_ERROR);
        // AP8= decodes to the bytes 0 and 255, padded to width 3 with a zero byte; 255 shows as -1
        // because Java bytes are signed.
        byte[] raw = converter.toRAW("AP8=", 3);
        assertEquals(SapIDocsConverter.SUCCESS, converter.getLastError());
        assertEquals(-1, raw[1]);
        assertEquals(0, raw[2]);
    }
}
