/*
 * Turns a stream of start and end events over an Avro-described record tree into SAP IDoc output,
 * one control segment followed by numbered data segments for each document. Record events decide
 * which segment is being filled: a control record restarts segment numbering and takes a new
 * document number, while a data record gets the next segment number plus a parent number and
 * hierarchy level read from a stack. Loop records only mark that the next segment opens a nested
 * level. Primitive text is gathered by writePrimitive and, at endPrimitive, stored into the open
 * segment at a field position; endRecord then writes that segment out, so events must nest
 * properly because three stacks and a state field carry context between calls.
 */
package org.talend.transform.io.idocs;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.runtime.common.CommonTypes;

public class SapIDocsSaxWriter extends AbstractSaxWriter {
    private static final Logger _log = LoggerFactory.getLogger(SapIDocsSaxWriter.class);

    private final SapIDocsOutputHandler _writer;
    private final SapIDocsIDoc _idoc;

    private final SapIDocsControlSegment _controlSegment;
    private final SapIDocsDataSegment _dataSegment;

    /**
     * Document number of the IDoc being written, taken from the idoc model's counter each time a
     * control segment starts.
     */
    private int _docnum;

    /**
     * Last data segment number issued in the current document; a control segment resets it to 0
     * and it is pre-incremented, so the first data segment gets 1.
     */
    private int _segnum;
    /**
     * The top entry gives the parent segment number and level for the next data segment. A control
     * segment leaves one driver entry (parent 0, level 2); the first segment in each loop pushes
     * its own number with the level plus one, and the loop's end pops it.
     */
    private final Stack<SegmentLevel> _levelStack;

    /**
     * Temporary stack to track record nodes.
     */
    private final Stack<DMRecordNode> _dmRecordNodes;

    /**
     * Set when a loop record starts and cleared by the first segment inside it. A loop that ends
     * with no segment restores the value it had when it started.
     */
    private boolean _loopStarted;

    /**
     * Picks where a finished primitive value goes: straight to output before any segment, into the
     * control segment, or into the data segment. It stays DATA_HEADER once a control segment ends.
     */
    private State _state = State.NO_SEGMENT;

    /**
     * Collects a primitive's characters, which may arrive over several writePrimitive calls, until
     * endPrimitive reads and clears them.
     */
    private final CharArrayWriter _dataBuffer;

    private long _startTime;

    /**
     * Both public constructors wrap their target in an output handler and delegate here; the two
     * segments share one idoc model and one environment built from props.
     */
    private SapIDocsSaxWriter(Schema schema, SapIDocsOutputHandler writer, SapIDocsConfiguration config,
            Map<String, Object> props) {
        super(schema, config);
        _writer = writer;
        _idoc = new SapIDocsIDoc(schema, config);
        SapIDocsEnvironment environment = new SapIDocsEnvironment(props);
        _controlSegment = new SapIDocsControlSegment(_idoc, environment);
        _dataSegment = new SapIDocsDataSegment(_idoc, environment);

        _levelStack = new Stack<>();
        _dmRecordNodes = new Stack<>();
        _dataBuffer = new CharArrayWriter();
    }

    public SapIDocsSaxWriter(Schema schema, Writer writer, SapIDocsConfiguration config, Map<String, Object> props) {
        this(schema, new SapIDocsOutputHandler(writer, config), config, props);
    }

    public SapIDocsSaxWriter(Schema schema, OutputStream outputStream, SapIDocsConfiguration config,
            Map<String, Object> props) {
        this(schema, new SapIDocsOutputHandler(outputStream, config), config, props);
    }

    @Override
    public void startWriter() {
        if (_log.isDebugEnabled()) {
            _log.debug("Writing " + getRootSchema().getName() + " started");
        }
        _startTime = System.currentTimeMillis();
    }

    @Override
    public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        String elemName = null;
        boolean isRepeatable = false;
        // A record with no parent field, such as the root, is named from its own schema and
        // counted as repeatable; otherwise the field's name is used and it repeats only when the
        // field's schema is an array.
        if (parentInfo == null || parentInfo.getField() == null) {
            elemName = AvroSchemaUtils.getOriginalName(schema);
            isRepeatable = true;
        } else {
            if (parentInfo.getField() == null) {
                elemName = AvroSchemaUtils.getOriginalName(schema);
            } else {
                elemName = AvroSchemaUtils.getOriginalName(parentInfo.getField());
                isRepeatable = AvroSchemaUtils.isArray(parentInfo.getField().schema());
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Start element " + elemName);
        }

        // The parent is read before the push so a segment can see its enclosing loop's node.
        DMRecordNode parentRecordNode = (_dmRecordNodes.isEmpty() ? null : _dmRecordNodes.peek());
        _dmRecordNodes.push(new DMRecordNode(elemName, isRepeatable));

        if (_idoc.isSegment(schema)) {
            // A control segment starts a new document: numbering and levels reset and the driver
            // entry is pushed.
            if (_controlSegment.is(schema)) {
                _segnum = 0;
                _levelStack.clear();
                _docnum = _idoc.getAndIncrementDocnum();
                _levelStack.push(new SegmentLevel(0, 2));
                _controlSegment.reset(_docnum);
                _state = State.CONTROL_HEADER;
            } else {
                if (_levelStack.isEmpty()) {
                    // No control segment seen yet: restore the driver level
                    _levelStack.push(new SegmentLevel(0, 2));
                }
                SegmentLevel parentLevel = _levelStack.peek();

                int level = parentLevel._hlevel;
                // Directly under the driver, the first segment of a loop takes its level from the
                // loop's repeatability, any other from its own: repeatable gives 2, otherwise 1.
                // Deeper segments keep the parent entry's level.
                if (level == 2) {
                    // parentLevel is the driver node
                    level = (_loopStarted
                            ? parentRecordNode._isRepeatable
                            : isRepeatable) ? 2 : 1;
                }

                // Example: after a control segment, the first segment in a loop gets number 1 with
                // parent 0 and pushes (1, 3); a second segment in that loop, with the start flag
                // now cleared, gets number 2, parent 1 and level 3, so a loop's first segment
                // parents its followers.
                _dataSegment.reset(elemName, _dataSegment.getNativeName(schema), _docnum, ++_segnum, parentLevel._psgnum,
                        level);
                // Marking the loop's node lets endRecord pop exactly the level this segment
                // pushed.
                if (_loopStarted) {
                    _levelStack.push(new SegmentLevel(_segnum, parentLevel._hlevel + 1));
                    parentRecordNode._levelPushed = true;
                    _loopStarted = false;
                }
                _state = State.DATA_HEADER;
            }
        } else if (_idoc.isLoop(schema)) {
            // The earlier flag is saved on the loop's node so that, if this loop holds no segment,
            // an enclosing loop's pending start comes back.
            _dmRecordNodes.peek()._loopStartedBefore = _loopStarted;
            _loopStarted = true;
        } else if (parentInfo != null) {
            // ignore the root node
            throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.NotAValidIdoc", _idoc.getIdoctyp()),
                    this);
        }
    }

    @Override
    public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // Records close in reverse order of opening, so this is the node pushed for this schema.
        DMRecordNode dmRecordNode = _dmRecordNodes.pop();
        if (_log.isDebugEnabled()) {
            _log.debug("End element " + dmRecordNode._name);
        }

        try {
            if (_idoc.isSegment(schema)) {
                switch (_state) {
                // The control segment is written only when its record closes, after all its fields
                // are set; later values go to the data segment.
                case CONTROL_HEADER:
                    _controlSegment.write(_writer);
                    _state = State.DATA_HEADER;
                    break;
                case DATA_HEADER:
                    _dataSegment.write(_writer);
                    break;
                default:
                    break;
                }
            } else if (_idoc.isLoop(schema)) {
                // Closes the level pushed when this loop's first segment started, if one did. A loop
                // that held no segment hands the pending start back to the enclosing loop.
                if (dmRecordNode._levelPushed) {
                    _levelStack.pop();
                }
                if (_loopStarted) {
                    _loopStarted = dmRecordNode._loopStartedBefore;
                }
            }
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.IOException"), this, e);
        }
    }

    @Override
    public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
    }

    @Override
    public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // The field's original name selects the value's position in the open segment.
        Schema.Field field = parentInfo.getField();
        String elemName = AvroSchemaUtils.getOriginalName(field);

        String value = _dataBuffer.toString();

        // Values seen before any segment starts are copied to the output unchanged.
        switch (_state) {
        case NO_SEGMENT:
            writeRawValue(value);
            break;
        case CONTROL_HEADER:
            setValue(_controlSegment, elemName, schema, value);
            break;
        case DATA_HEADER:
            setValue(_dataSegment, elemName, schema, value);
            break;
        default:
            break;
        }

        // Clearing after every primitive keeps one value from running into the next.
        _dataBuffer.reset();
    }

    private void writeRawValue(String value) {
        try {
            _writer.write(value);
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.IOException"), this, e);
        }
    }

    @Override
    public void writePrimitive(Schema primitiveSchema, char[] chars, int start, int len,
            SaxWriterEventInfo.ParentInfo parentInfo) {
        _dataBuffer.write(chars, start, len);
    }

    @Override
    public void endWriter() {
        long endTime = System.currentTimeMillis();
        if (_log.isDebugEnabled()) {
            _log.debug("Writing " + getRootSchema().getName() + " end. Duration " + (endTime - _startTime) + "ms");
        }
        try {
            // Closing the handler ends the output, so endWriter has to be the last call.
            _writer.close();
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.IOException"), this, e);
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        return false;
    }

    /**
     * Maps and dimensions carry nothing for IDoc output, so their events are ignored.
     */
    @Override
    public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
    }

    @Override
    public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
    }

    @Override
    public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
    }

    @Override
    public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
    }

    private void setValue(SapIDocsSegment segment, String elemName, Schema elemSchema, String value) {
        // Position comes from segment name plus field name; -1 means the segment has no such
        // field, which raises warning 1600 and leaves the segment unchanged.
        int pos = _idoc.getPosition(segment.getElemName(), elemName);
        if (pos == -1) {
            signalWarning(1600,
                    Messages.getMessage("SapIDocsSaxWriter.UnknownField", elemName, segment.getElemName()));
            return;
        }

        // The data type code picks the converter and maxSize caps the stored length; any type not
        // matched below falls back to setCHAR.
        int type = CommonTypes.toDataType(elemSchema);
        int maxSize = SapIDocsIDoc.getMaxLength(elemSchema);

        if (_log.isDebugEnabled()) {
            _log.debug("Set element " + getCurrentLocation() + " ("
                    + CommonTypes.typeToXsdType(type) + "[" + maxSize + "]) to value '" + value + "', at position " + pos);
        }

        int convertError = SapIDocsConverter.SUCCESS;

        if (type >= 10 && type <= 17) {
            // Numeric source type
            convertError = segment.setNUMC(value, pos, maxSize);
        } else if (type == 22) {
            convertError = segment.setDEC(value, pos, maxSize);
        } else if (type == 31) {
            convertError = segment.setDATS(value, pos, maxSize);
        } else if (type == 32) {
            convertError = segment.setTIMS(value, pos, maxSize);
        } else if (type == 3) {
            convertError = segment.setRAW(value, pos, maxSize);
        } else {
            convertError = segment.setCHAR(value, pos, maxSize);
        }

        // A converter returns SUCCESS or an error code. An error code becomes a warning, and the
        // write goes on.
        if (convertError == SapIDocsConverter.SUCCESS) {
            return;
        }

        String message = Messages.getMessage("SapIDocsSaxWriter.ConversionError", value, elemName, segment.getElemName());

        // Truncation maps to 1601 and unsupported date and time formats to 1603 and 1604.
        switch (convertError) {
        case SapIDocsConverter.SUCCESS:
            break;
        case SapIDocsConverter.TRUNCATION_ERROR:
            signalWarning(1601, message);
            break;
        case SapIDocsConverter.UNSUPPORTED_DATE_FORMAT:
            signalWarning(1603, message);
            break;
        case SapIDocsConverter.UNSUPPORTED_TIME_FORMAT:
            signalWarning(1604, message);
            break;
        default:
            // Any other code is reported as 1602.
            signalWarning(1602, message);
            break;
        }
    }

    private enum State {
        NO_SEGMENT, CONTROL_HEADER, DATA_HEADER
    }

    /**
     * Parent segment number and level that data segments opened beneath this entry receive.
     */
    private static class SegmentLevel {
        private final int _hlevel;
        private final int _psgnum;

        /**
         * Arguments come as parent number first, then level, so (0, 2) is the driver entry.
         */
        public SegmentLevel(int psgnum, int hlevel) {
            _psgnum = psgnum;
            _hlevel = hlevel;
        }

        @Override
        public String toString() {
            return "SegmentLevel [_psgnum=" + _psgnum + ", _hlevel=" + _hlevel + "]";
        }
    }

    /**
     * Name and repeatability of an open record, so a segment can see whether its enclosing loop
     * repeats, and for a loop whether its first segment pushed a level.
     */
    private static class DMRecordNode {
        private final String _name;
        private final boolean _isRepeatable;
        /**
         * Set by a segment start that pushed a level while this loop was pending; endRecord pops
         * that level when it is set.
         */
        private boolean _levelPushed;
        private boolean _loopStartedBefore;

        public DMRecordNode(String name, boolean repeatable) {
            _name = name;
            _isRepeatable = repeatable;
        }

        @Override
        public String toString() {
            return "DMNode [_name=" + _name + ", _isRepeatable=" + _isRepeatable + "]";
        }
    }
}
