/*
 * Maps a primitive schema to a type code, logical types first, and a code to an XSD type name;
 * unknown codes give string.
 */
package org.talend.transform.runtime.common;

import org.apache.avro.LogicalType;
import org.apache.avro.Schema;

/**
 * Stand-in for the host's type codes of primitive schemas.
 */
public class CommonTypes {

    public static final int STRING = 1;
    public static final int BINARY = 3;
    public static final int INT = 12;
    public static final int LONG = 13;
    public static final int DECIMAL = 22;
    public static final int DATE = 31;
    public static final int TIME = 32;

    public static int toDataType(Schema schema) {
        LogicalType logicalType = schema.getLogicalType();
        String logicalName = logicalType != null ? logicalType.getName() : schema.getProp("logicalType");
        if ("decimal".equals(logicalName)) return DECIMAL;
        if ("date".equals(logicalName) && schema.getType() == Schema.Type.INT) return DATE;
        if ("time-millis".equals(logicalName) || "time-micros".equals(logicalName)) return TIME;
        switch (schema.getType()) {
        case INT: return INT;
        case LONG: return LONG;
        case FLOAT:
        case DOUBLE: return DECIMAL;
        case BYTES:
        case FIXED: return BINARY;
        default: return STRING;
        }
    }

    public static String typeToXsdType(int type) {
        switch (type) {
        case BINARY: return "base64Binary";
        case INT: return "int";
        case LONG: return "long";
        case DECIMAL: return "decimal";
        case DATE: return "date";
        case TIME: return "time";
        default: return "string";
        }
    }
}
