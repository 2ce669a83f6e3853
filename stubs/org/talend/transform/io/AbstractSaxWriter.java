/*
 * Imitates the host's writer base. A stack of nodes tracks open elements, each child is matched by
 * original name to a field of its parent record, and only record and primitive nodes raise events.
 * In this stub the config argument is ignored, and warnings are dropped when no error handler is
 * set.
 */
package org.talend.transform.io;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the host's side of a writer: a SAX ContentHandler that walks an XML document
 * against the schema, in document order, and calls the writer's events. Elements around the root
 * element, and elements that the schema lacks (with their content), are passed over.
 */
public abstract class AbstractSaxWriter extends DefaultHandler {

    private final Schema _rootSchema;
    private ErrorHandler _errorHandler;
    private final Deque<Node> _nodes = new ArrayDeque<>();

    protected AbstractSaxWriter(Schema rootSchema, RepConfiguration config) {
        _rootSchema = rootSchema;
    }

    public abstract void startWriter();
    public abstract void endWriter();
    public abstract void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract void writePrimitive(Schema primitiveSchema, char[] chars, int start, int len,
            SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract boolean acceptsOutOfOrderFields();
    public abstract void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    public abstract void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

    public Schema getRootSchema() {
        return _rootSchema;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        _errorHandler = errorHandler;
    }

    /** The path of the open elements. */
    public String getCurrentLocation() {
        StringBuilder path = new StringBuilder();
        for (Iterator<Node> it = _nodes.descendingIterator(); it.hasNext();) {
            path.append('/').append(it.next()._name);
        }
        return path.toString();
    }

    /** Hands a warning to the error handler as "code: message"; the write goes on. */
    public void signalWarning(int code, String message) {
        if (_errorHandler == null) return;
        try {
            _errorHandler.warning(new SAXParseException(code + ": " + message + " (at " + getCurrentLocation() + ")", null));
        } catch (SAXException e) {
            throw new SaxWriterException(e.getMessage(), this, e);
        }
    }

    @Override
    public void startDocument() {
        _nodes.clear();
        startWriter();
    }

    @Override
    public void endDocument() {
        endWriter();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        Node parent = _nodes.peek();
        Node node;
        if (parent == null || parent._kind == Kind.OUTSIDE) {
            boolean isRoot = qName.equals(AvroSchemaUtils.getOriginalName(_rootSchema));
            node = new Node(qName, isRoot ? Kind.RECORD : Kind.OUTSIDE, isRoot ? _rootSchema : null, null);
        } else {
            // A primitive's child elements are skipped too, since only record nodes look up
            // fields.
            Schema.Field field = parent._kind == Kind.RECORD ? findField(parent._schema, qName) : null;
            if (field == null) {
                node = new Node(qName, Kind.SKIP, null, null);
            } else {
                Schema inner = AvroSchemaUtils.getInnerSchema(field.schema());
                node = new Node(qName, AvroSchemaUtils.isRecord(inner) ? Kind.RECORD : Kind.PRIMITIVE, inner,
                        new SaxWriterEventInfo.ParentInfo(field));
            }
        }
        _nodes.push(node);
        if (node._kind == Kind.RECORD) {
            startRecord(node._schema, node._parentInfo);
        } else if (node._kind == Kind.PRIMITIVE) {
            startPrimitive(node._schema, node._parentInfo);
        }
    }

    private static Schema.Field findField(Schema record, String originalName) {
        for (Schema.Field field : record.getFields()) {
            if (originalName.equals(AvroSchemaUtils.getOriginalName(field))) {
                return field;
            }
        }
        return null;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        Node node = _nodes.peek();
        if (node != null && node._kind == Kind.PRIMITIVE) {
            writePrimitive(node._schema, ch, start, length, node._parentInfo);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        Node node = _nodes.peek();
        if (node._kind == Kind.RECORD) {
            endRecord(node._schema, node._parentInfo);
        } else if (node._kind == Kind.PRIMITIVE) {
            endPrimitive(node._schema, node._parentInfo);
        }
        _nodes.pop();
    }

    private enum Kind {
        OUTSIDE, RECORD, PRIMITIVE, SKIP
    }

    private static class Node {
        private final String _name;
        private final Kind _kind;
        private final Schema _schema;
        private final SaxWriterEventInfo.ParentInfo _parentInfo;

        Node(String name, Kind kind, Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
            _name = name;
            _kind = kind;
            _schema = schema;
            _parentInfo = parentInfo;
        }
    }
}
