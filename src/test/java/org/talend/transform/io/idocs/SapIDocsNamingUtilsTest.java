/*
 * Pins how an IDoc identifier is split into type and extension, and how names become struct names
 * and descriptions.
 */
package org.talend.transform.io.idocs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SapIDocsNamingUtilsTest {

    @Test
    public void toIDocIdSplitsAtTheLastDot() {
        // The split is at the last dot: A.B. gives A.B and an empty extension, while no dot, or
        // only a leading dot, leaves the rest as the type and a null extension.
        assertArrayEquals(new String[] {"ORDERS05", "ZEXT"}, SapIDocsNamingUtils.toIDocId("ORDERS05.ZEXT"));
        assertArrayEquals(new String[] {"A.B", ""}, SapIDocsNamingUtils.toIDocId("A.B."));
        assertArrayEquals(new String[] {"ORDERS05", null}, SapIDocsNamingUtils.toIDocId("ORDERS05"));
        assertArrayEquals(new String[] {"ZEXT", null}, SapIDocsNamingUtils.toIDocId(".ZEXT"));
        assertArrayEquals(new String[] {null, null}, SapIDocsNamingUtils.toIDocId(null));
    }

    @Test
    public void structNamesKeepOnlyLettersDigitsAndUnderscores() {
        // In the type and extension, each char that is not a letter, digit or underscore becomes
        // an underscore; a release goes in brackets, and null parts are left out.
        assertEquals("_ABC_E1XYZ", SapIDocsNamingUtils.toValidStructName("/ABC/E1XYZ"));
        assertEquals("A_B.X_Y", SapIDocsNamingUtils.toIDocStructName("A/B", "X-Y"));
        assertEquals("A_B", SapIDocsNamingUtils.toIDocStructName("A/B", null));
        assertEquals("A_B[7.40].X", SapIDocsNamingUtils.toIDocStructName("A/B", "7.40", "X"));
        assertEquals("A_B", SapIDocsNamingUtils.toIDocStructName("A/B", null, null));
    }

    @Test
    public void normalizeDescriptionDropsALeadingIDocWord() {
        assertEquals("Sales order", SapIDocsNamingUtils.normalizeDescription("idoc - sales order"));
        assertEquals("Delivery", SapIDocsNamingUtils.normalizeDescription("IDoc:delivery"));
        assertEquals("Invoice", SapIDocsNamingUtils.normalizeDescription("invoice"));
        assertEquals("", SapIDocsNamingUtils.normalizeDescription(null));
    }
}
