package org.talend.transform.io.idocs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Where the writer's flat text goes: a Writer, or an OutputStream in the configured encoding. Each
 * segment is one line ending with a line feed.
 */
public class SapIDocsOutputHandler {

    private static final char LINE_END = '\n';

    private final Writer _writer;

    public SapIDocsOutputHandler(Writer writer, SapIDocsConfiguration config) {
        _writer = writer;
    }

    public SapIDocsOutputHandler(OutputStream outputStream, SapIDocsConfiguration config) {
        this(new OutputStreamWriter(outputStream, Charset.forName(config.getEncodingOrDefault())), config);
    }

    public void write(String value) throws IOException {
        _writer.write(value);
    }

    public void writeLine(char[] buffer, int length) throws IOException {
        _writer.write(buffer, 0, length);
        _writer.write(LINE_END);
    }

    public void close() throws IOException {
        _writer.close();
    }
}
