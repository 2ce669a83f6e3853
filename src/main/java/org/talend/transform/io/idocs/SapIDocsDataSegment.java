/*
 * Represents an IDoc data segment, identified by a native segment name and positioned by its
 * segment number, parent segment number and hierarchy level. reset() loads a new identity, write()
 * fills blank header fields from that state and the environment before delegating output, and the
 * name can be recovered from the first 30 buffer positions when reading. Schema matching takes the
 * initiator of the first schema field, which must be SEGNAM, and compares it to the start of the
 * buffer.
 */
package org.talend.transform.io.idocs;

import java.io.IOException;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaFlatUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.MiscUtils;

public class SapIDocsDataSegment extends SapIDocsSegment {

    public static final String SEGNAM_NAME = "SEGNAM";
    public static final String MANDT_NAME = "MANDT";
    public static final String DOCNUM_NAME = "DOCNUM";
    public static final String SEGNUM_NAME = "SEGNUM";
    public static final String PSGNUM_NAME = "PSGNUM";
    public static final String HLEVEL_NAME = "HLEVEL";
    
    private String _nativeName;
    private int _segnum;
    private int _psgnum;
    private int _hlevel;

    public SapIDocsDataSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
        super(idoc, environment);
    }

    /**
     * The element name goes to the superclass, while the native name and the three numbers stay
     * here for write() and the getters.
     */
    public void reset(String segElemName, String segNativeName, int docnum, int segnum, int psgnum, int hlevel) {
        super.reset(segElemName, docnum);
        _nativeName = segNativeName;
        _segnum = segnum;
        _psgnum = psgnum;
        _hlevel = hlevel;
    }

    @Override
    public void write(SapIDocsOutputHandler writer) throws IOException {
        
        // Header fields are filled only when blank, so values already present in the segment
        // override the numbers given to reset().
        if (MiscUtils.isBlank(getCHAR(SEGNAM_NAME))) setValue(SEGNAM_NAME, getNativeName());
        if (MiscUtils.isBlank(getCHAR(MANDT_NAME))) setValue(MANDT_NAME, getEnvironment().getSapClient());
        if (MiscUtils.isBlank(getCHAR(DOCNUM_NAME))) setValue(DOCNUM_NAME, getDocnum());
        if (MiscUtils.isBlank(getCHAR(SEGNUM_NAME))) setValue(SEGNUM_NAME, getSegnum());
        if (MiscUtils.isBlank(getCHAR(PSGNUM_NAME))) setValue(PSGNUM_NAME, getPsgnum());
        if (MiscUtils.isBlank(getCHAR(HLEVEL_NAME))) setValue(HLEVEL_NAME, getHlevel());

        super.write(writer);
    }

    @Override
    public String getNativeName(Schema elemSchema) { 
        // The first field of the record must be SEGNAM with a non-blank initiator; a non-record
        // schema and an empty record both report SegmentWithNoChildren.
        if (AvroSchemaUtils.isRecord(elemSchema)) {
            if (elemSchema.getFields().size() != 0) {
                Schema.Field segNameField = elemSchema.getFields().get(0);
                String segName = AvroSchemaUtils.getOriginalName(segNameField);
                if (SEGNAM_NAME.equals(segName)) {
                    String initiator = AvroSchemaFlatUtils.getInitiator(segNameField.schema());
                    if (MiscUtils.isBlank(initiator))
                        throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.SegNameWithoutInitiator", elemSchema));
                    // Trimmed so padding in the initiator does not enter the prefix comparison in
                    // initiatorEquals.
                    return initiator.trim();
                } else 
                    throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.FirstSegmentChildNotSegmentName", elemSchema));
            } else
                throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.SegmentWithNoChildren", elemSchema));
        } else 
            throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.SegmentWithNoChildren", elemSchema));
    }

    @Override
    public void setNativeNameFromBuffer() {
        // Reads a fixed 30-position name area from the start of the buffer and drops padding; a
        // buffer shorter than 30 makes this String constructor throw IndexOutOfBoundsException.
        _nativeName = new String (getBuffer(), 0, 30).trim();
    }

    @Override
    public String getNativeName() {
        return _nativeName;
    }
    
    @Override
    public boolean is(Schema elemSchema) { 
        // A malformed schema throws from getNativeName instead of yielding false.
        return initiatorEquals(getNativeName(elemSchema));
    }

    /**
     * Prefix match: for an initiator of "E1AB" only the first four buffer positions are compared,
     * and a blank initiator never matches.
     */
    private boolean initiatorEquals(String initiator) {
        if (MiscUtils.isBlank(initiator)) {
            return false;
        } else if (initiator.length() > getBuffer().length) { 
            throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.InitiatorTooLarge"));
        } else 
            return initiator.equals(new String(getBuffer(), 0, initiator.length()));
    }
    
    public int getSegnum() { return _segnum; }
    public int getPsgnum() { return _psgnum; }
    public int getHlevel() { return _hlevel; }

    @Override
    public boolean isTrimmableSegment() {
        return true;
    }

}
