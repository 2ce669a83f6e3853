package org.talend.transform.io.config;

/**
 * Stand-in for the host's input/output settings of one element: here only the representation's
 * settings.
 */
public class ElementIOConfig {

    private final SapIDocsRepConfig _repConfig;

    public ElementIOConfig(SapIDocsRepConfig repConfig) {
        _repConfig = repConfig;
    }

    public SapIDocsRepConfig getRepConfig() {
        return _repConfig;
    }
}
