package org.talend.transform.io;

import org.talend.transform.io.idocs.SapIDocsSaxReaderException;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for the host's wrapper that hands a reader's exception to an ErrorHandler, with its
 * message, line and column.
 */
public class SaxParseReaderException extends SAXParseException {

    private static final long serialVersionUID = 1L;

    public SaxParseReaderException(SapIDocsSaxReaderException e) {
        super(e.getMessage(), null, null, e.getLineNumber(), e.getColumnNumber(), e);
    }
}
