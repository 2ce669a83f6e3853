package org.talend.transform.common.utils;

/**
 * Stand-in for the host's string helpers: commons-lang 2.6 does the work (its isNumeric("") is
 * true, which SapIDocsConverter relies on).
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
