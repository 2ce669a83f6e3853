/*
 * Holds the options for reading and writing SAP IDocs: the character encoding, three IDoc type
 * identifiers and two flags for trimming trailing fields. Each setter returns the same instance,
 * so a configuration can be built in one chained expression, as the static factory does from an
 * ElementIOConfig. Values are stored exactly as given, and only the encoding has a fallback,
 * through getEncodingOrDefault.
 */
package org.talend.transform.io.idocs;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.SapIDocsRepConfig;

public class SapIDocsConfiguration implements RepConfiguration {
    
    /**
     * May be null; readers of the encoding should go through getEncodingOrDefault to get a usable
     * name.
     */
    private String _encoding;
    private String _idoctyp;
    private String _cimtyp;
    private String _mestyp;
    /**
     * Both trim flags start as true for a directly constructed instance, but from() overwrites
     * them with whatever the representation config holds.
     */
    private boolean _trimTrailingEmptyFields = true;
    private boolean _trimTrailingZeroFields = true;
    
    public String getEncoding() {
        return _encoding;
    }
    
    public SapIDocsConfiguration setEncoding(String encoding) {
        _encoding = encoding;
        return this;
    }
    
    /**
     * Substitutes "UTF-8" only when no encoding was set; an empty string is returned unchanged.
     */
    public String getEncodingOrDefault() {
        return _encoding == null ? "UTF-8" : _encoding;
    }
    
    public String getIdoctyp() {
        return _idoctyp;
    }
    
    public SapIDocsConfiguration setIdoctyp(String idoctyp) {
        _idoctyp = idoctyp;
        return this;
    }
    
    public String getCimtyp() {
        return _cimtyp;
    }
    
    public SapIDocsConfiguration setCimtyp(String cimtyp) {
        _cimtyp = cimtyp;
        return this;
    }
    
    public String getMestyp() {
        return _mestyp;
    }

    public SapIDocsConfiguration setMestyp(String mestyp) {
        _mestyp = mestyp;
        return this;
    }
    
    public boolean isTrimTrailingEmptyFields() {
        return _trimTrailingEmptyFields;
    }
    
    public SapIDocsConfiguration setTrimTrailingEmptyFields(boolean trimTrailingEmptyFields) {
        _trimTrailingEmptyFields = trimTrailingEmptyFields;
        return this;
    }
    
    public boolean isTrimTrailingZeroFields() {
        return _trimTrailingZeroFields;
    }
    
    public SapIDocsConfiguration setTrimTrailingZeroFields(boolean trimTrailingZeroFields) {
        _trimTrailingZeroFields = trimTrailingZeroFields;
        return this;
    }

    /**
     * Copies every field from the element's representation config in one chain, so no field keeps
     * its constructor default here.
     */
    public static RepConfiguration from(ElementIOConfig elemIOConfig) {
        SapIDocsRepConfig repConfig = elemIOConfig.getRepConfig();
        return new SapIDocsConfiguration()
            .setCimtyp(repConfig.getCimtyp())
            .setEncoding(repConfig.getEncoding())
            .setIdoctyp(repConfig.getIdoctyp())
            .setMestyp(repConfig.getMestyp())
            .setTrimTrailingEmptyFields(repConfig.getTrimTrailingEmptyFields())
            .setTrimTrailingZeroFields(repConfig.getTrimTrailingZeroFields());
    }

}
