package org.talend.transform.io.idocs;

/**
 * A schema or input that does not follow the IDoc rules. The reader rethrows it as a
 * SapIDocsSaxReaderException with the location reached.
 */
public class SapIDocsSyntaxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SapIDocsSyntaxException(String message) {
        super(message);
    }
}
