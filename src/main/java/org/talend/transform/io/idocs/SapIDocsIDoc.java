package org.talend.transform.io.idocs;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaFlatUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.MiscUtils;

/**
 * One IDoc type, from its schema: the root record holds the control segment, data segments and
 * loops (segment groups). Knows which records are segments and where each field of a segment
 * stands in its line, and numbers the IDocs that are written.
 */
public class SapIDocsIDoc {

    private static final String MAX_LENGTH = "maxLength";

    private final Schema _schema;
    private final SapIDocsConfiguration _config;
    /** The fields of each segment in line order, by the segment's element name. */
    private final Map<String, Map<String, Coordinates>> _segmentsByElemName = new HashMap<>();
    /** The same, by the initiator that starts a data segment's lines. */
    private final Map<String, Map<String, Coordinates>> _segmentsByInitiator = new HashMap<>();
    private int _docnum;

    public SapIDocsIDoc(Schema schema, SapIDocsConfiguration config) {
        _schema = schema;
        _config = config;
        if (AvroSchemaUtils.isRecord(schema)) {
            addSegments(schema);
        }
    }

    private void addSegments(Schema groupSchema) {
        for (Schema.Field field : groupSchema.getFields()) {
            Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field.schema());
            if (isSegment(fieldSchema)) {
                Map<String, Coordinates> coordinates = new LinkedHashMap<>();
                int pos = 0;
                for (Schema.Field primitive : fieldSchema.getFields()) {
                    int len = getMaxLength(AvroSchemaUtils.getInnerSchema(primitive.schema()));
                    coordinates.put(AvroSchemaUtils.getOriginalName(primitive), new Coordinates(pos, len));
                    pos += len;
                }
                _segmentsByElemName.put(AvroSchemaUtils.getOriginalName(fieldSchema), coordinates);
                if (isDataSegment(fieldSchema)) {
                    String initiator = AvroSchemaFlatUtils.getInitiator(fieldSchema.getFields().get(0).schema());
                    if (!MiscUtils.isBlank(initiator)) {
                        _segmentsByInitiator.put(initiator.trim(), coordinates);
                    }
                }
            } else if (isLoop(fieldSchema)) {
                addSegments(fieldSchema);
            }
        }
    }

    /** A record whose fields are all primitives. */
    public boolean isSegment(Schema schema) {
        if (!AvroSchemaUtils.isRecord(schema)) {
            return false;
        }
        for (Schema.Field field : schema.getFields()) {
            if (AvroSchemaUtils.isRecord(AvroSchemaUtils.getInnerSchema(field.schema()))) {
                return false;
            }
        }
        return true;
    }

    /** A segment other than the control segment EDI_DC40. */
    public boolean isDataSegment(Schema schema) {
        return isSegment(schema) && !SapIDocsControlSegment.TABNAM_VALUE.equals(AvroSchemaUtils.getOriginalName(schema));
    }

    /** A record that is neither a segment nor the root. */
    public boolean isLoop(Schema schema) {
        return AvroSchemaUtils.isRecord(schema) && !isSegment(schema) && !schema.equals(_schema);
    }

    public String getIdoctyp() {
        return _config.getIdoctyp();
    }

    public String getCimtyp() {
        return _config.getCimtyp();
    }

    public String getMestyp() {
        return _config.getMestyp();
    }

    public SapIDocsConfiguration getConfiguration() {
        return _config;
    }

    /** 1 for the first IDoc, then 2, 3, ... */
    public int getAndIncrementDocnum() {
        return ++_docnum;
    }

    /** The field's position in the segment's line, -1 where the segment has no such field. */
    public int getPosition(String segElemName, String fieldName) {
        Coordinates coordinates = getCoordinates(segElemName, fieldName);
        return coordinates == null ? -1 : coordinates.getPos();
    }

    /**
     * The field's place in a segment named by its element name, or by its native name: the SEGNAM
     * of its lines, which starts with the segment's initiator (the longest that fits). Null where
     * there is no such field.
     */
    public Coordinates getCoordinates(String segName, String fieldName) {
        Map<String, Coordinates> fields = getFields(segName);
        return fields == null ? null : fields.get(fieldName);
    }

    /** The places of a segment's fields, in line order; null for an unknown segment. */
    public Collection<Coordinates> getSegmentCoordinates(String segName) {
        Map<String, Coordinates> fields = getFields(segName);
        return fields == null ? null : fields.values();
    }

    private Map<String, Coordinates> getFields(String segName) {
        Map<String, Coordinates> fields = _segmentsByElemName.get(segName);
        if (fields != null || segName == null) {
            return fields;
        }
        String best = null;
        for (String initiator : _segmentsByInitiator.keySet()) {
            if (segName.startsWith(initiator) && (best == null || initiator.length() > best.length())) {
                best = initiator;
            }
        }
        return best == null ? null : _segmentsByInitiator.get(best);
    }

    /** The width of a primitive in the line, its "maxLength"; -1 for a schema without one. */
    public static int getMaxLength(Schema schema) {
        Object maxLength = schema.getObjectProp(MAX_LENGTH);
        return maxLength instanceof Number ? ((Number) maxLength).intValue() : -1;
    }

    /** Where a field stands in its segment's line. */
    public static class Coordinates {
        private final int _pos;
        private final int _len;

        public Coordinates(int pos, int len) {
            _pos = pos;
            _len = len;
        }

        public int getPos() { return _pos; }
        public int getLen() { return _len; }
    }
}
