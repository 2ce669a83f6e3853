package org.talend.transform.avro;

import org.apache.avro.Schema;

/**
 * Stand-in for the host's Avro schema helpers, on the schema conventions of the IDoc schemas.
 */
public class AvroSchemaUtils {

    private static final String ORIGINAL_NAME = "originalName";

    /** The XML name of a named schema: its "originalName" property, else its Avro name. */
    public static String getOriginalName(Schema schema) {
        String name = schema.getProp(ORIGINAL_NAME);
        return name != null ? name : schema.getName();
    }

    /** The XML name of a field: its "originalName" property, else its Avro name. */
    public static String getOriginalName(Schema.Field field) {
        String name = field.getProp(ORIGINAL_NAME);
        return name != null ? name : field.name();
    }

    public static boolean isRecord(Schema schema) {
        return schema.getType() == Schema.Type.RECORD;
    }

    public static boolean isArray(Schema schema) {
        return schema.getType() == Schema.Type.ARRAY;
    }

    /** The schema of one value: the items of an array, the other branch of a union with null. */
    public static Schema getInnerSchema(Schema schema) {
        if (isArray(schema)) {
            return getInnerSchema(schema.getElementType());
        }
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema branch : schema.getTypes()) {
                if (branch.getType() != Schema.Type.NULL) {
                    return getInnerSchema(branch);
                }
            }
        }
        return schema;
    }

    public static int getMinLength(Schema schema) {
        return intProp(schema, "minLength", 0);
    }

    public static int getMinOccurs(Schema schema) {
        return isArray(schema) ? intProp(schema, "minOccurs", 0) : 1;
    }

    /** -1 for an unbounded array, 1 for a schema that is no array. */
    public static int getMaxOccurs(Schema schema) {
        return isArray(schema) ? intProp(schema, "maxOccurs", -1) : 1;
    }

    private static int intProp(Schema schema, String name, int defaultValue) {
        Object value = schema.getObjectProp(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }
}
