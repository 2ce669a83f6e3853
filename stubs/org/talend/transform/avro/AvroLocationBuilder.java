package org.talend.transform.avro;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host's builder of a location in a schema: toString is the path reached, such
 * as /ORDERS05/E1EDK01/BELNR.
 */
public class AvroLocationBuilder {

    private final Deque<String> _names = new ArrayDeque<>();

    public void startRoot(String name) {
        _names.clear();
        _names.addLast(name);
    }

    public void endRoot() {
        _names.clear();
    }

    public void startField(String name) {
        _names.addLast(name);
    }

    public void endField() {
        _names.removeLast();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", _names);
    }
}
