/*
 * Turns a flat IDoc text file, one segment per line, into SAX events shaped by an Avro record
 * schema. parse runs parseProlog, parseRoot and parseEpilog in that order. parseRoot requires a
 * control segment on the first line and then walks the schema through parseLoop, parseChildren,
 * parseDataSegment and parseSegment, keeping the next unread line in the control or data segment
 * buffer so each schema field can test whether it matches. Loop elements are started lazily
 * through _startQueue and _endQueue, so a loop with no lines emits nothing. The reader serves as
 * its own Locator, using counters that advance as fields are emitted.
 */
package org.talend.transform.io.idocs;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.runtime.common.CommonTypes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SapIDocsSaxReader extends AbstractSaxCharacterReader implements Locator {

    private static final Logger _log = LoggerFactory.getLogger(SapIDocsSaxReader.class);

    private final Schema _avroSchema;
    private final SapIDocsConfiguration _config;

    private AvroLocationBuilder _avroLocationBuilder;

    private String _systemId;
    private String _publicId;

    private BufferedReader _reader;

    /**
     * _eof means there is no further line (end of stream or a blank line); _eod means the current
     * IDoc's data run stopped because the buffered line is a new control segment. Either flag
     * makes every loop level unwind.
     */
    private boolean _eof;
    private boolean _eod;

    /**
     * Locator counters: the offset counts field characters plus one per segment line, and the
     * column is 1-based within the current line.
     */
    private long _offset;
    private int _currentCol;
    private long _currentLine;

    private final SapIDocsIDoc _idoc;
    private final SapIDocsControlSegment _controlSegment;
    private final SapIDocsDataSegment _dataSegment;
    private final SapIDocsConverter _converter;

    /**
     * _startQueue holds loop schemas whose start element is still pending, in nesting order.
     * parseSegment emits them before the first segment inside and moves them into _endQueue, which
     * parseLoop checks to know whether an occurrence produced output and needs an end element.
     */
    private final Queue<Schema> _startQueue;
    private final Set<Schema> _endQueue;

    /**
     * Control and data segment buffers share one IDoc model and an environment built from props;
     * one converter is reused for every field value.
     */
    public SapIDocsSaxReader(Schema schema, SapIDocsConfiguration config, Map<String, Object> props) {
        _avroSchema = schema;
        _config = config;
        SapIDocsEnvironment environment = new SapIDocsEnvironment(props);
        _idoc = new SapIDocsIDoc(schema, config);
        _controlSegment = new SapIDocsControlSegment(_idoc, environment);
        _dataSegment = new SapIDocsDataSegment(_idoc, environment);
        _startQueue = new LinkedList<>();
        _endQueue = new HashSet<>();
        _converter = new SapIDocsConverter();
    }

    /**
     * Syntax errors raised by the segment buffers are rethrown as reader exceptions that carry
     * this Locator and the location from getXpathLocation.
     */
    public void parse(Source input) throws IOException, SAXException {
        _log.debug("Parsing " + _avroSchema.getName() + " started");
        long startTime = System.currentTimeMillis();
        try {
            parseProlog(input);
            parseRoot(_avroSchema);
            parseEpilog();
        } catch (SapIDocsSyntaxException e) {
            throw new SapIDocsSaxReaderException(e.getMessage(), this, e, getXpathLocation().get());
        } finally {
            // parseEpilog closes the reader when parsing succeeds; this closes it when it fails.
            if (_reader != null) {
                _reader.close();
            }
        }
        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + _avroSchema.getName() + " end. Duration " + (endTime - startTime) + "ms");
    }

    /**
     * Resets the position counters and opens the reader with the configured or default encoding
     * before startDocument; the location builder is recreated for each parse.
     */
    private void parseProlog(Source input) throws SAXException {
        _eof = false;
        _offset = 0;
        _currentCol = 1;
        _currentLine = 1;
        _reader = getReader(input, _config.getEncodingOrDefault());
        _avroLocationBuilder = new AvroLocationBuilder();
        startDocument();
        startParentElements();
    }

    /**
     * Closes the reader, then ends the parent elements and the document in the reverse of
     * parseProlog's order.
     */
    private void parseEpilog() throws SAXException {
        if (_reader != null) {
            try {
                _reader.close();
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
        endParentElements();
        endDocument();
    }

    /**
     * The first line goes into the control segment buffer. parseLoop on the root returns when _eod
     * marks a new control segment, and the while loop starts it again for the next IDoc until
     * input ends.
     */
    private void parseRoot(Schema rootSchema) throws SAXException {
        if (!AvroSchemaUtils.isRecord(rootSchema)) {
            throw new SapIDocsSaxReaderException(Messages.getMessage("SapIDocsSaxReader.InvalidSchema", rootSchema.getType()), this, getXpathLocation().get());
        }
        _avroLocationBuilder.startRoot(rootSchema.getName());
        {
            // 1st line for control segment.
            String line = readLine(_reader);
            // Empty input ends here; this check must come before isControlSegment, which would
            // call startsWith on the null line.
            if (_eof) return;
            if (!isControlSegment(line)) {
                throw new SapIDocsSaxReaderException(Messages.getMessage("SapIDocsSaxReader.NoControlSegment", line), this, getXpathLocation().get());
            }
            _controlSegment.setFrom(line);
        }
        while (!_eof) {
            parseLoop(rootSchema, Integer.MAX_VALUE);
        }
        _avroLocationBuilder.endRoot();
    }

    /**
     * Each occurrence queues the loop schema and parses its children. An occurrence that consumed
     * no segment line is taken back off the queue, so no empty element is emitted, and iteration
     * stops. maxOccurs is Integer.MAX_VALUE for unbounded arrays and for the root.
     */
    private void parseLoop(Schema loopSchema, int maxOccurs) throws SAXException {
        for (int index = 0; index < maxOccurs; index++) {
            _startQueue.add(loopSchema);
            parseChildren(loopSchema);
            if (!_endQueue.contains(loopSchema)) {
                // No segment line was parsed for this loop occurrence.
                // ==> Reset the state as if the loop was parsed and stop iterating.
                _startQueue.remove(loopSchema);
                break;
            }
            // Else, at least another 'useful' segment.
            end(loopSchema);
            _endQueue.remove(loopSchema); // Reset state even though not necessary at this point.
            // A new control segment or the end of input ends this level; the outer levels test the
            // same flags.
            if (_eof || _eod) break;
        }
    }

    /**
     * Visits fields in schema order and dispatches by kind; a field that is not a data segment, a
     * control segment or a loop is a schema error. The flags stop the walk so that fields after an
     * IDoc's last line are not visited.
     */
    private void parseChildren(Schema groupSchema) throws SAXException {
        for (Schema.Field childField : groupSchema.getFields()) {
            _avroLocationBuilder.startField(childField.name());
            Schema fieldSchema = AvroSchemaUtils.getInnerSchema(childField.schema());
            if (_idoc.isDataSegment(fieldSchema)) {
                parseDataSegment(fieldSchema, getOccurs(childField.schema()));
            } else if (_controlSegment.is(fieldSchema)) {
                parseControlSegment(fieldSchema);
            } else if (_idoc.isLoop(fieldSchema)) {
                parseLoop(fieldSchema, getOccurs(childField.schema()));
            } else {
                throw new SapIDocsSaxReaderException(Messages.getMessage("SapIDocsSaxReader.NotASegmentOrLoop", _avroLocationBuilder), this, getXpathLocation().get());
            }
            _avroLocationBuilder.endField();
            if (_eof || _eod) break;
        }
    }

    /**
     * Emits the buffered control segment, then buffers the following line as a data segment and
     * clears _eod so the new IDoc's data can be walked.
     */
    private void parseControlSegment(Schema segSchema) throws SAXException {
        parseSegment(_controlSegment, segSchema);
        String line = readLine(_reader);
        if (line == null) {
            _eof = true;
        }
        _eod = false;
        _dataSegment.setFrom(line);
    }

    /**
     * Emits consecutive lines matching segSchema, up to maxOccurs; if the buffered line is a
     * different segment, nothing is emitted and the next schema field gets its chance. After each
     * line the next one is read ahead: end of input sets _eof, a control line sets _eod and goes
     * to the control buffer, and any other line goes to the data buffer.
     */
    private void parseDataSegment(Schema segSchema, int maxOccurs) throws SAXException {
        // Read and parse, buffer with 1st line.
        for (int index = 0; index < maxOccurs && _dataSegment.is(segSchema); index++) {
            parseSegment(_dataSegment, segSchema);
            String line = readLine(_reader);
            if (line == null) {
                _eof = true;
                break;
            }
            if (isControlSegment(line)) {
                _eod = true;
                _controlSegment.setFrom(line);
                break;
            }
            _dataSegment.setFrom(line);
        }
    }

    private void parseSegment(SapIDocsSegment segContainer, Schema segSchema) throws SAXException {
        {
            // Pending parent loops.
            while (!_startQueue.isEmpty()) {
                // FIFO order starts outer loops before inner ones; recording them in _endQueue
                // tells parseLoop to end them later.
                Schema ancestor = _startQueue.remove();
                start(ancestor);
                _endQueue.add(ancestor);
            }
            start(segSchema);
        }
        {
            int pos = 0;
            // Fields are emitted until their summed maximum lengths reach getHighestPos, so
            // trailing fields beyond a short line get no element: with field lengths 10, 5 and 5
            // and a highest position of 12, the first two are emitted and the third is not.
            for (int i = 0; pos < segContainer.getHighestPos() && i < segSchema.getFields().size(); i++) {
                Schema.Field childField = segSchema.getFields().get(i);
                Schema primitiveSchema = AvroSchemaUtils.getInnerSchema(childField.schema());
                String primitiveName = AvroSchemaUtils.getOriginalName(childField);
                _avroLocationBuilder.startField(childField.name());
                parsePrimitive(segContainer, primitiveName, primitiveSchema, segContainer.getHighestPos());
                _avroLocationBuilder.endField();
                pos += SapIDocsIDoc.getMaxLength(primitiveSchema);
            }
        }
        end(segSchema);
        // Moves the Locator to column 1 of the next line.
        _currentCol = 1;
        _currentLine += 1;
        _offset += 1;
    }

    private void parsePrimitive(SapIDocsSegment segment, String primitiveName, Schema primitiveSchema, int segLength) throws SAXException {
        start(primitiveName, primitiveSchema);
        characters(segment, primitiveName, primitiveSchema);
        SapIDocsIDoc.Coordinates coordinates = segment.getCoordinates(primitiveName);
        // A field cut off by the end of the line counts only the characters it has: at pos 10 with
        // length 5 and a line length of 12, len is 2 and the column becomes 13.
        int len = Math.min(segLength - coordinates.getPos(), coordinates.getLen());
        _currentCol = coordinates.getPos() + len + 1;
        _offset += len;
        end(primitiveName, primitiveSchema);
    }

    private void start(Schema elemSchema) throws SAXException {
        start(AvroSchemaUtils.getOriginalName(elemSchema), elemSchema);
    }

    private void start(String elemName, Schema elemSchema) throws SAXException {
        startElement(elemName);
        if (_log.isDebugEnabled()) {
            int minSize = AvroSchemaUtils.getMinLength(elemSchema);
            int maxSize = SapIDocsIDoc.getMaxLength(elemSchema);
            int minOccurs = AvroSchemaUtils.getMinOccurs(elemSchema);
            int maxOccurs = AvroSchemaUtils.getMaxOccurs(elemSchema);
            _log.debug("Started " + elemName + ". At offset=" + _offset + ". MinSize=" + minSize + ". MaxSize=" + maxSize + ". OccurMinTimes=" + minOccurs + ". OccurMaxTimes=" + maxOccurs);
        }
    }

    private void end(Schema elemSchema) throws SAXException {
        end(AvroSchemaUtils.getOriginalName(elemSchema), elemSchema);
    }

    private void end(String elemName, Schema elemSchema) throws SAXException {
        endElement(elemName);
        if (_log.isDebugEnabled()) {
            _log.debug("Ended " + elemName);
        }
    }

    private void characters(SapIDocsSegment segment, String primitiveName, Schema primitiveSchema) throws SAXException {
        String value = toStringValue(primitiveSchema, segment.getCharArray(primitiveName));
        characters(primitiveName, value);
        if (_log.isDebugEnabled()) {
            _log.debug("        " + primitiveName + " value=" + value);
        }
    }

    /**
     * The data type code from CommonTypes chooses the converter, and any code not listed falls
     * back to fromCHAR; raw fields pass the char array so fromRAW can base64-encode it. Converter
     * problems only raise warnings, and the value, possibly question-mark placeholders, is still
     * returned.
     */
    private String toStringValue(Schema elemSchema, char[] rawValue) {
        int type = CommonTypes.toDataType(elemSchema);
        String strValue = new String(rawValue);
        if (type >= 10 && type <= 17) {
            strValue = _converter.fromNUMC(strValue);
        } else if (type == 22) {
            strValue = _converter.fromDEC(strValue);
        } else if (type == 31) {
            strValue = _converter.fromDATS(strValue);
        } else if (type == 32) {
            strValue = _converter.fromTIMS(strValue);
        } else if (type == 3) {
            strValue = _converter.fromRAW(rawValue);
        } else {
            strValue = _converter.fromCHAR(strValue);
        }
        switch (_converter.getLastError()) {
            case SapIDocsConverter.SUCCESS:
                break;
            case SapIDocsConverter.UNSUPPORTED_DATE_FORMAT:
                notifyWarning(Messages.getMessage("SapIDocsSaxReader.InvalidDATS", _avroLocationBuilder)); // TODO: Check if fatal error would be more relevant?
                break;
            case SapIDocsConverter.UNSUPPORTED_TIME_FORMAT:
                notifyWarning(Messages.getMessage("SapIDocsSaxReader.InvalidTIMS", _avroLocationBuilder)); // TODO: Check if fatal error would be more relevant?
                break;
            default:
                notifyWarning(Messages.getMessage("SapIDocsSaxReader.ConvertError", _avroLocationBuilder)); // TODO: Check if fatal error maybe?
        }
        return strValue;
    }

    /**
     * Arrays give their maximum occurrences, with -1 read as unbounded; any other schema occurs
     * once.
     */
    private int getOccurs(Schema elemSchema) {
        if (AvroSchemaUtils.isArray(elemSchema)) {
            int maxOccurs = AvroSchemaUtils.getMaxOccurs(elemSchema);
            // -1 means unbounded.
            return maxOccurs == -1 ? Integer.MAX_VALUE : maxOccurs;
        }
        return 1;
    }

    /**
     * A line that starts with the control segment table name opens a new IDoc; callers must not
     * pass null.
     */
    private boolean isControlSegment(String line) {
        return line.startsWith(SapIDocsControlSegment.TABNAM_VALUE);
    }

    /**
     * A whitespace-only line counts as end of input, so lines after it are never read; in both
     * cases _eof is set and null is returned.
     */
    private String readLine(BufferedReader reader) throws SAXException {
        try {
            String line = reader.readLine();
            if (line == null || line.trim().length() == 0) {
                _eof = true;
                return null;
            }
            return line;
        } catch (IOException e) {
            throw new SapIDocsSaxReaderException(e.getMessage(), this, e, getXpathLocation().get());
        }
    }

    /**
     * Warnings go to the SAX ErrorHandler. If the handler throws SAXException to escalate, the
     * reader exception is thrown instead, which compiles only because it is unchecked.
     */
    public void notifyWarning(String warning) {
        ErrorHandler eh = getErrorHandler();
        if (eh == null) return; // No error handler: the warning is ignored.
        SapIDocsSaxReaderException sre = new SapIDocsSaxReaderException(warning, this, getXpathLocation().get());
        try {
            eh.warning(new SaxParseReaderException(sre));
        } catch (SAXException e) {
            throw sre; // Triggers error on user space.
        }
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        // Clamps the long line counter to the int range that Locator requires.
        return _currentLine > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) _currentLine;
    }

    @Override
    public int getColumnNumber() {
        return _currentCol;
    }
}
