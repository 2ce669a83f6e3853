package org.talend.transform.io;

import org.apache.avro.Schema;

/**
 * Stand-in for the host's information that comes with a writer's events.
 */
public class SaxWriterEventInfo {

    /** Where a record or primitive stands in its parent record: the field that holds it. */
    public static class ParentInfo {

        private final Schema.Field _field;

        public ParentInfo(Schema.Field field) {
            _field = field;
        }

        public Schema.Field getField() {
            return _field;
        }
    }
}
