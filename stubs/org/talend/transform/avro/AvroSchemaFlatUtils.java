package org.talend.transform.avro;

import org.apache.avro.Schema;

/**
 * Stand-in for the host's flat-file schema helpers.
 */
public class AvroSchemaFlatUtils {

    /** The text that starts a segment's lines: the "initiator" property of its SEGNAM field. */
    public static String getInitiator(Schema schema) {
        return AvroSchemaUtils.getInnerSchema(schema).getProp("initiator");
    }
}
