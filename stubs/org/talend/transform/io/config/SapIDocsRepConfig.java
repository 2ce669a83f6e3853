/*
 * Immutable holder: the constructor stores the six settings and the getters return them unchanged.
 */
package org.talend.transform.io.config;

/**
 * Stand-in for the host's stored settings of the SAP IDocs representation.
 */
public class SapIDocsRepConfig {

    private final String _encoding;
    private final String _idoctyp;
    private final String _cimtyp;
    private final String _mestyp;
    private final boolean _trimTrailingEmptyFields;
    private final boolean _trimTrailingZeroFields;

    public SapIDocsRepConfig(String encoding, String idoctyp, String cimtyp, String mestyp,
            boolean trimTrailingEmptyFields, boolean trimTrailingZeroFields) {
        _encoding = encoding;
        _idoctyp = idoctyp;
        _cimtyp = cimtyp;
        _mestyp = mestyp;
        _trimTrailingEmptyFields = trimTrailingEmptyFields;
        _trimTrailingZeroFields = trimTrailingZeroFields;
    }

    public String getEncoding() { return _encoding; }
    public String getIdoctyp() { return _idoctyp; }
    public String getCimtyp() { return _cimtyp; }
    public String getMestyp() { return _mestyp; }
    public boolean getTrimTrailingEmptyFields() { return _trimTrailingEmptyFields; }
    public boolean getTrimTrailingZeroFields() { return _trimTrailingZeroFields; }
}
