/*
 * Converts single IDoc field values between the fixed-width text of a segment line and readable
 * strings: zero-padded numbers with a trailing sign, decimals, dates, times, plain text and
 * base64-encoded raw bytes. Most methods first reset _lastError and may then set an error code,
 * which callers read through getLastError straight after the call. toDEC, and toDATS or toTIMS on
 * numeric input, finish in toCHAR, so the code they leave behind is toCHAR's.
 */
package org.talend.transform.io.idocs;

import java.util.Base64;

import org.talend.transform.common.utils.StringUtils;

/**
 * Converts between Java strings and fixed-width SAP IDoc field text. Every conversion resets the
 * code first, so getLastError only describes the latest call.
 */
public class SapIDocsConverter {

    private static final String TIME_SEPARATOR = ":";
    private static final String DATE_SEPARATOR = "-";

    private static final char MINUS_SIGN = '-';

    public static final int SUCCESS = 0;
    public static final int TRUNCATION_ERROR = 1;
    public static final int UNSUPPORTED_DATE_FORMAT = 2;
    public static final int UNSUPPORTED_TIME_FORMAT = 3;

    /**
     * Only the most recent call's code is kept, so it must be read before the next conversion on
     * the same instance.
     */
    private int _lastError;

    /**
     * A leading minus moves to the end before left-padding with '0': "-42" with len 5 becomes
     * "42-" and then "0042-". Input that is too long returns its first len characters as passed
     * in, with TRUNCATION_ERROR.
     */
    public String toNUMC(String value, int len) {
        _lastError = SUCCESS;
        String data = value == null ? "" : value.trim();
        if (data.length() > 1 && data.charAt(0) == MINUS_SIGN) {
            data = data.substring(1) + MINUS_SIGN;
        }
        if (data.length() > len) {
            _lastError = TRUNCATION_ERROR;
            return value.substring(0, len);
        }
        return StringUtils.leftPad(data, len, '0');
    }

    /**
     * Undoes toNUMC: "0042-" loses its leading zeros and its sign moves to the front, giving
     * "-42"; an all-zero, blank or null field yields "0".
     */
    public String fromNUMC(String value) {
        _lastError = SUCCESS;
        String data = value == null ? "" : value.trim();
        data = StringUtils.stripStart(data, "0");
        if (data.length() > 1 && (data.charAt(data.length() - 1) == MINUS_SIGN)) {
            data = MINUS_SIGN + data.substring(0, data.length() - 1);
        }
        return data.length() == 0 ? "0" : data;
    }

    /**
     * Leading zeros are stripped before the sign moves, so "007.50" gives "7.50", "0.5" gives ".5"
     * and "-05" gives "05-"; toCHAR then pads the result with spaces to len.
     */
    public String toDEC(String value, int len) {
        _lastError = SUCCESS;
        String data = value == null ? "" : value.trim();
        int zCount = 0;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '0') {
                zCount++;
            } else {
                break;
            }
        }
        if (zCount > 0) {
            data = data.substring(zCount);
        }
        if (data.length() > 1 && data.charAt(0) == MINUS_SIGN) {
            data = data.substring(1) + MINUS_SIGN;
        }
        return toCHAR(data, len);
    }

    /**
     * Keeps leading zeros and only moves a trailing minus to the front: "12.5-" gives "-12.5".
     */
    public String fromDEC(String value) {
        _lastError = SUCCESS;
        String data = value == null ? "" : value.trim();
        if (data.length() > 1 && data.charAt(data.length() - 1) == MINUS_SIGN) {
            data = MINUS_SIGN + data.substring(0, data.length() - 1);
        }
        return data.length() == 0 ? "0" : data;
    }

    public String toDATS(String value, int len) {
        return toDATSorTIMS(value, len, DATE_SEPARATOR, UNSUPPORTED_DATE_FORMAT);
    }

    public String toTIMS(String value, int len) {
        return toDATSorTIMS(value, len, TIME_SEPARATOR, UNSUPPORTED_TIME_FORMAT);
    }

    /**
     * Removes the separators, then the regex drops a fraction, any 'Z' and a '+' offset, so
     * "12:30:45.123Z" becomes "123045". Non-numeric text gives len '?' characters and formatError.
     * Numeric text is padded on the right with '0' ("1230" with len 6 gives "123000") or cut to
     * len without an error code, so toCHAR receives exactly len characters.
     */
    private String toDATSorTIMS(String value, int len, String separator, int formatError) {
        _lastError = SUCCESS;
        String data = value == null ? "" : value.trim();
        data = data.replace(separator, ""); // Remove separator if any.
        // Note: can also be <fractional seconds>Z.
        data = data.replaceAll("(\\..*)?Z*(\\+.*)?", ""); // Remove anything after the first dot.
        if (!StringUtils.isNumeric(data)) {
            _lastError = formatError;
            return StringUtils.rightPad("", len, '?');
        }
        if (data.length() == 0) {
            data = StringUtils.rightPad(data, len, ' ');
        } else if (data.length() < len) {
            data = StringUtils.rightPad(data, len, '0');
        } else if (data.length() > len) {
            data = data.substring(0, len);
        }
        return toCHAR(data, len);
    }

    /**
     * Inserts '-' separators into 8 digits, or into 6 digits with the day set to "01"; a blank
     * field gives an all-zero date, and anything else gives question marks with
     * UNSUPPORTED_DATE_FORMAT.
     */
    public String fromDATS(String value) {
        _lastError = SUCCESS;
        String data = value == null ? "" : value.trim();
        if (data.length() == 0) {
            return "0000" + DATE_SEPARATOR + "00" + DATE_SEPARATOR + "00";
        }
        if (!((data.length() == 8 || data.length() == 6) && StringUtils.isNumeric(data))) { // YYYYMM or YYYYMMDD is required.
            _lastError = UNSUPPORTED_DATE_FORMAT;
            return "????" + DATE_SEPARATOR + "??" + DATE_SEPARATOR + "??";
        }
        // TODO: Check for minimum allowed date based on Avro schema and pick a default value if required.
        return data.substring(0, 4) + DATE_SEPARATOR + data.substring(4, 6) + DATE_SEPARATOR + (data.length() == 6 ? "01" : data.substring(6));
    }

    /**
     * Splits six digits as HH:MM:SS, e.g. "123045" gives "12:30:45".
     */
    public String fromTIMS(String value) {
        _lastError = SUCCESS;
        String data = value == null ? "" : value.trim();
        if (data.length() == 0) {
            return "00" + TIME_SEPARATOR + "00" + TIME_SEPARATOR + "00";
        }
        if (!(data.length() == 6 && StringUtils.isNumeric(data))) { // HHMMSS is required.
            _lastError = UNSUPPORTED_TIME_FORMAT;
            return "??" + TIME_SEPARATOR + "??" + TIME_SEPARATOR + "??";
        }
        return data.substring(0, 2) + TIME_SEPARATOR + data.substring(2, 4) + TIME_SEPARATOR + data.substring(4);
    }

    public String toCHAR(String value, int len) {
        // TODO: Automatically encode to UTF-16.
        _lastError = SUCCESS;
        if (value != null && value.length() > len) {
            _lastError = TRUNCATION_ERROR;
            return value.substring(0, len);
        }
        return StringUtils.rightPad(value == null ? "" : value, len, ' ');
    }

    /**
     * Decodes base64 into exactly len bytes: short data leaves trailing zero bytes, longer data is
     * cut at len with the code left at SUCCESS, and invalid base64 makes the JDK decoder throw
     * IllegalArgumentException.
     */
    public byte[] toRAW(String value, int len) {
        _lastError = SUCCESS;
        byte[] out = new byte[len];
        if (value == null) {
            for (int i = 0; i < len; i++) {
                out[i] = 0;
            }
            return out;
        }
        // TODO: Check fine for large stream.
        byte[] outDec = Base64.getDecoder().decode(value);
        int i = 0;
        for (; i < outDec.length; i++) {
            if (i == len) {
                break;
            }
            out[i] = outDec[i];
        }
        return out;
    }

    public String fromRAW(byte[] value) {
        // TODO: Check fine for large stream.
        _lastError = SUCCESS;
        if (value == null) {
            return null;
        }
        return new String(Base64.getEncoder().encode(value));
    }

    /**
     * Narrows each char to its low 8 bits, then encodes through fromRAW(byte[]), which sets the
     * code.
     */
    public String fromRAW(char[] value) {
        // TODO: Check fine for large stream.
        if (value == null) {
            return null;
        }
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        return fromRAW(bytes);
    }

    /**
     * Only trailing spaces are removed; leading spaces stay.
     */
    public String fromCHAR(String value) {
        // TODO: Convert from Unicode.
        _lastError = SUCCESS;
        if (value == null) {
            return null;
        }
        return StringUtils.stripEnd(value, " ");
    }

    public int getLastError() {
        return _lastError;
    }

}
