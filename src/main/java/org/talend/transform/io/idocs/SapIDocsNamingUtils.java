/*
 * Derives names for IDoc structures: it splits a type resource name at its last '.', builds
 * structure names in which characters other than letters, digits and '_' become '_', and tidies
 * description text. Every method is static and keeps no state.
 */
package org.talend.transform.io.idocs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.transform.common.utils.StringUtils;

public class SapIDocsNamingUtils {

    private static final String IDOC_EXTENSION_NAME_SEP = ".";
    private static final Pattern STRUCTURE_NAME_INVALID_CHARS_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");
    private static final Pattern IDOC_DESCRIPTION_PATTERN = Pattern.compile("\\s*IDoc\\s*[:\\-]?\\s*(.*?)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns [type, extension]: "TYPE.EXT" gives ["TYPE","EXT"], "TYPE." gives ["TYPE",""],
     * ".EXT" gives ["EXT", null], a name without a dot gives [name, null], and null gives [null,
     * null].
     */
    public static String[] toIDocId(String idocTypeResourceName) {
        String[] idocId = new String[2];
        if (idocTypeResourceName == null) {
            return idocId;
        }
        int pos = idocTypeResourceName.lastIndexOf(IDOC_EXTENSION_NAME_SEP);
        if (pos < 0) {
            idocId[0] = idocTypeResourceName;
            return idocId;
        }
        if (pos == 0) {
            idocId[0] = idocTypeResourceName.substring(1); // Vendor extension name.
            return idocId;
        }
        idocId[0] = idocTypeResourceName.substring(0, pos); // IDoc type.
        idocId[1] = idocTypeResourceName.substring(pos + 1); // Extension name (could be empty).
        return idocId;
    }

    public static String toIDocStructName(String name, String extensionName) {
        return
                toValidStructName(name)
                        + (extensionName == null ? "" : IDOC_EXTENSION_NAME_SEP + toValidStructName(extensionName));
    }

    /**
     * Builds NAME[release].EXT, with the name and extension sanitized but the release inserted as
     * given; null parts are left out.
     */
    public static String toIDocStructName(String name, String sapRelease, String extensionName) {
        return
                toValidStructName(name)
                        + (sapRelease == null ? "" : "[" + sapRelease + "]")
                        + (extensionName == null ? "" : IDOC_EXTENSION_NAME_SEP + toValidStructName(extensionName));
    }

    public static String toValidStructName(String hint) {
        // TODO: Check name conforms to Avro name constraints.
        if (hint == null) return null;
        return STRUCTURE_NAME_INVALID_CHARS_PATTERN.matcher(hint).replaceAll("_");
    }

    /**
     * Drops a leading case-insensitive "IDoc" with an optional ':' or '-' and capitalizes the
     * rest, so "idoc - purchase order" gives "Purchase order"; text without that prefix is only
     * capitalized.
     */
    public static String normalizeDescription(String description) {
        if (description == null) return "";
        Matcher m = IDOC_DESCRIPTION_PATTERN.matcher(description);
        return StringUtils.capitalize(m.matches() ? m.group(1) : description);
    }

}
