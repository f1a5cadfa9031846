/*
 * Base for converting objects to and from JSON streams. Subclasses implement write and read.
 * nullSafe wraps an adapter so JSON null maps to Java null in both directions without calling the
 * wrapped adapter. toJsonTree runs write against a tree writer to build an in-memory Channel2
 * element.
 */
package app.json;

import stream.JsonReader;
import stream.JsonToken;
import stream.JsonWriter;
import java.io.IOException;
import w3.JsonTreeWriter;

public abstract class TypeAdapter {

    public abstract void write(JsonWriter out, Object node) throws IOException;

    public abstract Object read(JsonReader reader) throws IOException;

    public final TypeAdapter nullSafe() {
        return new TypeAdapter() {
            @Override
            public Object read(JsonReader reader) throws IOException {
                // nextNull consumes the null token, so the reader has advanced past it before
                // returning.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(reader);
            }
            @Override
            public void write(JsonWriter writer, Object value) throws IOException {
                if (value == null) {
                    writer.nullValue();
                    return;
                }
                TypeAdapter.this.write(writer, value);
            }
        };
    }
    
    /**
     * Converts a value to a JSON tree.
     * @param value Object value to convert to tree
     *
     * @return Channel2 representation of {@code value}.
     */
    public final Channel2 toJsonTree(Object value) {
        try {
          JsonTreeWriter jsonWriter = new JsonTreeWriter();
          write(jsonWriter, value);
          return jsonWriter.get();
        } catch (IOException e) {
          // The IOException is rethrown wrapped in the unchecked JsonIOException, so callers of
          // toJsonTree need not declare it.
          throw new JsonIOException(e);
        }
    }
}
