package org.talend.transform.io.idocs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.avro.Schema;
import org.talend.transform.common.utils.StringUtils;

/**
 * One segment line in a char buffer: filled from a read line (reader), or field by field and
 * then written (writer). The buffer is never shorter than 30, the width of SEGNAM, and grows for a
 * longer line.
 */
public abstract class SapIDocsSegment {

    private static final int MIN_BUFFER_LENGTH = 30;

    private final SapIDocsIDoc _idoc;
    private final SapIDocsEnvironment _environment;
    private final SapIDocsConverter _converter = new SapIDocsConverter();

    private char[] _buffer = new char[MIN_BUFFER_LENGTH];
    private int _highestPos;
    private String _elemName;
    private int _docnum;

    protected SapIDocsSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
        _idoc = idoc;
        _environment = environment;
        blank();
    }

    public abstract String getNativeName(Schema elemSchema);

    public abstract void setNativeNameFromBuffer();

    public abstract String getNativeName();

    public abstract boolean is(Schema elemSchema);

    public abstract boolean isTrimmableSegment();

    /** Blanks the buffer for a segment to be written. */
    public void reset(String elemName, int docnum) {
        _elemName = elemName;
        _docnum = docnum;
        blank();
    }

    /** Takes a read line; null (end of input) leaves the buffer blank. */
    public void setFrom(String line) {
        blank();
        if (line != null) {
            ensureLength(line.length());
            line.getChars(0, line.length(), _buffer, 0);
            _highestPos = line.length();
        }
        setNativeNameFromBuffer();
    }

    private void blank() {
        Arrays.fill(_buffer, ' ');
        _highestPos = 0;
    }

    /** Writes the buffer up to the highest position as one line. */
    public void write(SapIDocsOutputHandler writer) throws IOException {
        if (isTrimmableSegment()) {
            trimTrailingFields();
        }
        writer.writeLine(_buffer, _highestPos);
    }

    /**
     * Drops whole trailing fields that are all blank or all '0', as the configuration says, back
     * to the first field that is neither.
     */
    private void trimTrailingFields() {
        SapIDocsConfiguration config = _idoc.getConfiguration();
        Collection<SapIDocsIDoc.Coordinates> fields = _idoc.getSegmentCoordinates(getSegName());
        if (fields == null || !(config.isTrimTrailingEmptyFields() || config.isTrimTrailingZeroFields())) {
            return;
        }
        SapIDocsIDoc.Coordinates[] coordinates = fields.toArray(new SapIDocsIDoc.Coordinates[0]);
        for (int i = coordinates.length - 1; i >= 0; i--) {
            int pos = coordinates[i].getPos();
            if (pos >= _highestPos) {
                continue;
            }
            String text = new String(_buffer, pos, Math.min(coordinates[i].getLen(), _highestPos - pos));
            if (!(config.isTrimTrailingEmptyFields() && StringUtils.containsOnly(text, " "))
                    && !(config.isTrimTrailingZeroFields() && StringUtils.containsOnly(text, "0"))) {
                break;
            }
            _highestPos = pos;
        }
    }

    public char[] getBuffer() { return _buffer; }
    public int getHighestPos() { return _highestPos; }
    public void setHighestPos(int highestPos) {
        ensureLength(highestPos);
        _highestPos = highestPos;
    }
    public int getDocnum() { return _docnum; }
    public String getElemName() { return _elemName; }
    public SapIDocsIDoc getIDoc() { return _idoc; }
    public SapIDocsEnvironment getEnvironment() { return _environment; }

    /** The element name once reset for writing, else the native name read from the line. */
    private String getSegName() {
        return _elemName != null ? _elemName : getNativeName();
    }

    /** Where the field stands in this segment's line; null where the segment lacks it. */
    public SapIDocsIDoc.Coordinates getCoordinates(String field) {
        return _idoc.getCoordinates(getSegName(), field);
    }

    /** The field's chars, as far as the line reaches. */
    public char[] getCharArray(String field) {
        SapIDocsIDoc.Coordinates coordinates = getCoordinates(field);
        if (coordinates == null || coordinates.getPos() >= _highestPos) {
            return new char[0];
        }
        return Arrays.copyOfRange(_buffer, coordinates.getPos(), Math.min(coordinates.getPos() + coordinates.getLen(), _highestPos));
    }

    /** The field's text without trailing blanks; blank for a field the segment lacks. */
    public String getCHAR(String field) {
        return _converter.fromCHAR(new String(getCharArray(field)));
    }

    public void setValue(String field, String value) {
        SapIDocsIDoc.Coordinates coordinates = getCoordinates(field);
        if (coordinates != null) {
            setCHAR(value, coordinates.getPos(), coordinates.getLen());
        }
    }

    public void setValue(String field, int value) {
        SapIDocsIDoc.Coordinates coordinates = getCoordinates(field);
        if (coordinates != null) {
            setNUMC(String.valueOf(value), coordinates.getPos(), coordinates.getLen());
        }
    }

    // Each setter puts the converted text at pos and returns the converter's code, SUCCESS or an
    // error code of SapIDocsConverter.

    public int setCHAR(String value, int pos, int maxSize) {
        return put(_converter.toCHAR(value, maxSize), pos);
    }

    public int setNUMC(String value, int pos, int maxSize) {
        return put(_converter.toNUMC(value, maxSize), pos);
    }

    public int setDEC(String value, int pos, int maxSize) {
        return put(_converter.toDEC(value, maxSize), pos);
    }

    public int setDATS(String value, int pos, int maxSize) {
        return put(_converter.toDATS(value, maxSize), pos);
    }

    public int setTIMS(String value, int pos, int maxSize) {
        return put(_converter.toTIMS(value, maxSize), pos);
    }

    /** Base64 text to bytes, each byte put as a char 0-255. */
    public int setRAW(String value, int pos, int maxSize) {
        byte[] bytes = _converter.toRAW(value, maxSize);
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return put(new String(chars), pos);
    }

    private int put(String text, int pos) {
        ensureLength(pos + text.length());
        text.getChars(0, text.length(), _buffer, pos);
        _highestPos = Math.max(_highestPos, pos + text.length());
        return _converter.getLastError();
    }

    private void ensureLength(int length) {
        if (length > _buffer.length) {
            int oldLength = _buffer.length;
            _buffer = Arrays.copyOf(_buffer, length);
            Arrays.fill(_buffer, oldLength, length, ' ');
        }
    }
}
