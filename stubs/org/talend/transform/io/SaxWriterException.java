package org.talend.transform.io;

/**
 * Stand-in for the host's unchecked exception of a writer, telling where in the document it
 * stopped.
 */
public class SaxWriterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SaxWriterException(String message, AbstractSaxWriter writer) {
        this(message, writer, null);
    }

    public SaxWriterException(String message, AbstractSaxWriter writer, Throwable cause) {
        super(message + " (at " + writer.getCurrentLocation() + ")", cause);
    }
}
