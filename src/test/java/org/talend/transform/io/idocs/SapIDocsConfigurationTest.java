/*
 * Checks that a configuration built from an element IO config keeps the encoding, the IDoc type,
 * extension type and message type, and both trim flags.
 */
package org.talend.transform.io.idocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.SapIDocsRepConfig;

public class SapIDocsConfigurationTest {

    @Test
    public void fromCopiesEverySettingOfTheRepConfig() {
        SapIDocsRepConfig repConfig = new SapIDocsRepConfig("ISO-8859-1", "ORDERS05", "ZORDERS5", "ORDERS", false, false);

        SapIDocsConfiguration config = (SapIDocsConfiguration) SapIDocsConfiguration.from(new ElementIOConfig(repConfig));

        assertEquals("ISO-8859-1", config.getEncodingOrDefault());
        assertEquals("ORDERS05", config.getIdoctyp());
        assertEquals("ZORDERS5", config.getCimtyp());
        assertEquals("ORDERS", config.getMestyp());
        assertFalse(config.isTrimTrailingEmptyFields());
        assertFalse(config.isTrimTrailingZeroFields());
        // A configuration built with no settings is expected to report UTF-8, which is also the
        // encoding the output handler uses for a stream.
        assertEquals("UTF-8", new SapIDocsConfiguration().getEncodingOrDefault());
    }
}
