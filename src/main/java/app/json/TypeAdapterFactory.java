/*
 * Produces a TypeAdapter for a given type token, using the TalkState passed in.
 */
package app.json;

import typetoken.TypeToken;

public interface TypeAdapterFactory{
    public abstract TypeAdapter create(TalkState gson, TypeToken<?> type);
}
