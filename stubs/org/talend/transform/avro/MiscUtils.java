package org.talend.transform.avro;

/**
 * Stand-in for the host's small helpers.
 */
public class MiscUtils {

    /** True for null, empty or white space only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
