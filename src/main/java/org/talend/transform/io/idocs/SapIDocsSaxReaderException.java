package org.talend.transform.io.idocs;

import org.xml.sax.Locator;

/**
 * An error of the reader, with the line, column and XPath reached when it occurred, so that a
 * user sees where the input is wrong.
 */
public class SapIDocsSaxReaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int _lineNumber;
    private final int _columnNumber;
    private final String _xpath;

    public SapIDocsSaxReaderException(String message, Locator locator, String xpath) {
        this(message, locator, null, xpath);
    }

    public SapIDocsSaxReaderException(String message, Locator locator, Throwable cause, String xpath) {
        super(message + " (line " + locator.getLineNumber() + ", column " + locator.getColumnNumber() + ", at " + xpath + ")", cause);
        _lineNumber = locator.getLineNumber();
        _columnNumber = locator.getColumnNumber();
        _xpath = xpath;
    }

    public int getLineNumber() { return _lineNumber; }
    public int getColumnNumber() { return _columnNumber; }
    public String getXpath() { return _xpath; }
}
