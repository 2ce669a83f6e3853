/*
 * Reads a fixed set of SAP header values from a property map once, at construction, and exposes
 * them read-only. The ten keys all live under the "context." prefix and cover client, release,
 * sender and receiver port, partner type and partner number, and an optional creation date and
 * time. The segments use these values to fill control and data record fields left blank.
 */
package org.talend.transform.io.idocs;

import java.util.Map;

public class SapIDocsEnvironment {

    public static final String SAP_CLIENT     = "context.sap_client";
    public static final String SAP_RELEASE    = "context.sap_release";
    public static final String SAP_SNDPOR     = "context.sap_sender_port";
    public static final String SAP_SNDPRT     = "context.sap_sender_partner_type";
    public static final String SAP_SNDPRN     = "context.sap_sender_partner_number";
    public static final String SAP_RCVPOR     = "context.sap_receiver_port";
    public static final String SAP_RCVPRT     = "context.sap_receiver_partner_type";
    public static final String SAP_RCVPRN     = "context.sap_receiver_partner_number";
    public static final String SAP_CREDAT     = "context.sap_idoc_create_date";
    public static final String SAP_CRETIM     = "context.sap_idoc_create_time";

    private final String _sapClient;
    private final String _sapRelease;
    private final String _sapSndpor;
    private final String _sapSndprt;
    private final String _sapSndprn;
    private final String _sapRcvpor;
    private final String _sapRcvprt;
    private final String _sapRcvprn;
    private final String _sapCredat;
    private final String _sapCretim;

    public SapIDocsEnvironment(Map<String, Object> props) {
        // A null map gives every field an empty string; with a non-null map, a key the map does
        // not hold normally yields null, so callers should test values with isBlank rather than
        // for null alone.
        if (props != null) {
            // Each cast throws ClassCastException if the property holds a non-String value, so all
            // ten keys must carry strings or nothing.
            _sapClient  = (String) props.get(SAP_CLIENT);
            _sapRelease = (String) props.get(SAP_RELEASE);
            _sapSndpor  = (String) props.get(SAP_SNDPOR);
            _sapSndprt  = (String) props.get(SAP_SNDPRT);
            _sapSndprn  = (String) props.get(SAP_SNDPRN);
            _sapRcvpor  = (String) props.get(SAP_RCVPOR);
            _sapRcvprt  = (String) props.get(SAP_RCVPRT);
            _sapRcvprn  = (String) props.get(SAP_RCVPRN);
            _sapCredat  = (String) props.get(SAP_CREDAT);
            _sapCretim  = (String) props.get(SAP_CRETIM);
        } else {
            _sapClient = "";
            _sapRelease = "";
            _sapSndpor = "";
            _sapSndprt = "";
            _sapSndprn = "";
            _sapRcvpor = "";
            _sapRcvprt = "";
            _sapRcvprn = "";
            _sapCredat = "";
            _sapCretim = "";
        }
    }
    
    public String getSapClient() { return _sapClient; }
    public String getSapRelease() { return _sapRelease; }
    public String getSapSndpor() { return _sapSndpor; }
    public String getSapSndprt() { return _sapSndprt; }
	public String getSapSndprn() { return _sapSndprn; }
	public String getSapRcvpor() { return _sapRcvpor; }
    public String getSapRcvprt() { return _sapRcvprt; }
    public String getSapRcvprn() { return _sapRcvprn; }
    /**
     * An empty or null creation date and time here make the control segment fall back to the
     * current clock.
     */
    public String getSapCredat() { return _sapCredat; }
    public String getSapCretim() { return _sapCretim; }

}
