/*
 * Builds the IDoc control record, the fixed segment whose table name is EDI_DC40. Before output,
 * write() fills each header field that is still blank, taking values from the environment, the
 * owning IDoc or fixed constants, and using the current clock for the creation date and time. It
 * then fixes the record length at 524 positions and hands the actual output to the superclass. Its
 * name never comes from the schema or the buffer, and it is never trimmable.
 */
package org.talend.transform.io.idocs;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.MiscUtils;

public class SapIDocsControlSegment extends SapIDocsSegment {

    public static final String TABNAM_VALUE = "EDI_DC40";
    /**
     * Passed to setHighestPos in write(), so the control record is always laid out to this
     * position regardless of which fields were filled.
     */
    public static final int CONTROL_SEGMENT_LEN = 524;
    public static final String DIRECT_VALUE = "2";
    
    public static final String TABNAM_NAME = "TABNAM";
    public static final String MANDT_NAME = "MANDT";
    public static final String DOCNUM_NAME = "DOCNUM";
    public static final String DOCREL_NAME = "DOCREL";
    public static final String DIRECT_NAME = "DIRECT";
    public static final String IDOCTYP_NAME = "IDOCTYP";
    public static final String CIMTYP_NAME = "CIMTYP";
    public static final String MESTYP_NAME = "MESTYP";
    public static final String SNDPOR_NAME = "SNDPOR";
    public static final String SNDPRT_NAME = "SNDPRT";
    public static final String SNDPRN_NAME = "SNDPRN";
    public static final String RCVPOR_NAME = "RCVPOR";
    public static final String RCVPRT_NAME = "RCVPRT";
    public static final String RCVPRN_NAME = "RCVPRN";
    public static final String CREDAT_NAME = "CREDAT";
    public static final String CRETIM_NAME = "CRETIM";
    
    /**
     * Kept per instance; SimpleDateFormat formats in the JVM's default time zone, so the date and
     * time written depend on the host setting.
     */
    DateFormat _dateformat = new SimpleDateFormat("yyyyMMdd");
    DateFormat _timeformat = new SimpleDateFormat("HHmmss");
    
    public SapIDocsControlSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
        super(idoc, environment);
    }

    public void reset() {
        // Passes -1 as the document number, so a later write() fills DOCNUM with -1 unless the
        // field was set explicitly.
        reset(TABNAM_VALUE, -1);
    }
    
    public void reset(int docnum) {
        super.reset(TABNAM_VALUE, docnum);
    }

    @Override
    public void write(SapIDocsOutputHandler writer) throws IOException {
        
        // Taken once so CREDAT and CRETIM, when both come from the clock, describe the same
        // instant.
        Date today = Calendar.getInstance().getTime();
        
        // Each field is filled only when blank, so values already parsed or set on the segment win
        // over environment and IDoc defaults.
        if (MiscUtils.isBlank(getCHAR(TABNAM_NAME))) setValue(TABNAM_NAME, TABNAM_VALUE);
        if (MiscUtils.isBlank(getCHAR(MANDT_NAME))) setValue(MANDT_NAME, getEnvironment().getSapClient());
        if (MiscUtils.isBlank(getCHAR(DOCNUM_NAME))) setValue(DOCNUM_NAME, getDocnum());
        if (MiscUtils.isBlank(getCHAR(DOCREL_NAME))) setValue(DOCREL_NAME, getEnvironment().getSapRelease());
        if (MiscUtils.isBlank(getCHAR(DIRECT_NAME))) setValue(DIRECT_NAME, DIRECT_VALUE);
        if (MiscUtils.isBlank(getCHAR(IDOCTYP_NAME))) setValue(IDOCTYP_NAME, getIDoc().getIdoctyp());
        if (MiscUtils.isBlank(getCHAR(CIMTYP_NAME))) setValue(CIMTYP_NAME, getIDoc().getCimtyp());
        if (MiscUtils.isBlank(getCHAR(MESTYP_NAME))) setValue(MESTYP_NAME, getIDoc().getMestyp());
        if (MiscUtils.isBlank(getCHAR(SNDPOR_NAME))) setValue(SNDPOR_NAME, getEnvironment().getSapSndpor());
        if (MiscUtils.isBlank(getCHAR(SNDPRT_NAME))) setValue(SNDPRT_NAME, getEnvironment().getSapSndprt());
        if (MiscUtils.isBlank(getCHAR(SNDPRN_NAME))) setValue(SNDPRN_NAME, getEnvironment().getSapSndprn());
        if (MiscUtils.isBlank(getCHAR(RCVPOR_NAME))) setValue(RCVPOR_NAME, getEnvironment().getSapRcvpor());
        if (MiscUtils.isBlank(getCHAR(RCVPRT_NAME))) setValue(RCVPRT_NAME, getEnvironment().getSapRcvprt());
        if (MiscUtils.isBlank(getCHAR(RCVPRN_NAME))) setValue(RCVPRN_NAME, getEnvironment().getSapRcvprn());
        // Precedence for the creation date: the segment's own value first, then the environment's
        // value, and only then today's date as eight digits, year, month, day.
        if (MiscUtils.isBlank(getCHAR(CREDAT_NAME))) {
            if (MiscUtils.isBlank(getEnvironment().getSapCredat())) setValue(CREDAT_NAME, _dateformat.format(today));
            else setValue(CREDAT_NAME, getEnvironment().getSapCredat());
        }
        // Same three-step precedence as the date, with the clock time written as six digits,
        // hours, minutes, seconds, on a 24-hour clock.
        if (MiscUtils.isBlank(getCHAR(CRETIM_NAME))) {
            if (MiscUtils.isBlank(getEnvironment().getSapCretim())) setValue(CRETIM_NAME, _timeformat.format(today));
            else setValue(CRETIM_NAME, getEnvironment().getSapCretim());
        }        
        
        // Must run after the fields are filled and before super.write, so the full 524-position
        // length is in effect when the record is emitted.
        setHighestPos(CONTROL_SEGMENT_LEN);

        super.write(writer);
    }
    
    @Override
    public String getNativeName(Schema elemSchema) { 
       return TABNAM_VALUE;
    }

    /**
     * Left empty because the control record's name is the constant EDI_DC40 and nothing in the
     * buffer can change it.
     */
    @Override
    public void setNativeNameFromBuffer() {
    }

    @Override
    public String getNativeName() { 
       return TABNAM_VALUE;
    }
    
    @Override
    public boolean is(Schema elemSchema) { 
        String name = AvroSchemaUtils.getOriginalName(elemSchema);
        return TABNAM_VALUE.equals(name);
     }

    @Override
    public boolean isTrimmableSegment() {
        return false;
    }

}
