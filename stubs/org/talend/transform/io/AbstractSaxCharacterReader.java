package org.talend.transform.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Stand-in for the host's side of a character reader: it opens the input and passes the reader's
 * events on to the content handler that the host set, keeping the XPath of the open elements.
 */
public abstract class AbstractSaxCharacterReader {

    private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

    private ContentHandler _contentHandler;
    private ErrorHandler _errorHandler;
    private String[] _parentElements = new String[0];
    private final Deque<String> _openElements = new ArrayDeque<>();

    public void setContentHandler(ContentHandler contentHandler) {
        _contentHandler = contentHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        _errorHandler = errorHandler;
    }

    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    /** The elements that enclose what the reader emits, outermost first. */
    public void setParentElements(String... parentElements) {
        _parentElements = parentElements;
    }

    /** A StreamSource's Reader, else its InputStream in the encoding, else its system id as a file. */
    protected BufferedReader getReader(Source input, String encoding) throws SAXException {
        StreamSource source = (StreamSource) input;
        try {
            Reader reader = source.getReader();
            if (reader == null) {
                InputStream in = source.getInputStream();
                if (in == null) {
                    // A file name, or a file: URI as StreamSource(File) sets it.
                    in = new URL(new File(".").toURI().toURL(), source.getSystemId()).openStream();
                }
                reader = new InputStreamReader(in, Charset.forName(encoding));
            }
            return new BufferedReader(reader);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    protected void startDocument() throws SAXException {
        _openElements.clear();
        _contentHandler.startDocument();
    }

    protected void endDocument() throws SAXException {
        _contentHandler.endDocument();
    }

    protected void startParentElements() throws SAXException {
        for (String name : _parentElements) {
            startElement(name);
        }
    }

    protected void endParentElements() throws SAXException {
        for (int i = _parentElements.length - 1; i >= 0; i--) {
            endElement(_parentElements[i]);
        }
    }

    protected void startElement(String name) throws SAXException {
        _openElements.addLast(name);
        _contentHandler.startElement("", name, name, NO_ATTRIBUTES);
    }

    protected void endElement(String name) throws SAXException {
        _openElements.removeLast();
        _contentHandler.endElement("", name, name);
    }

    protected void characters(String name, String value) throws SAXException {
        _contentHandler.characters(value.toCharArray(), 0, value.length());
    }

    /** get() gives the XPath of the elements open at that moment. */
    protected Supplier<String> getXpathLocation() {
        return () -> "/" + String.join("/", _openElements);
    }
}
