/*
 * Streaming helpers that walk one JSON array or object, giving a callback each entry's token and,
 * for objects, its name lowercased. Other values are skipped by default, and false is returned.
 */
package app.util

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.util.Locale

fun JsonReader.readArrayEntries(
    skipIfNotArray: Boolean = true,
    nextEntry: (element: JsonToken) -> Unit
): Boolean {
    return if (peek() == JsonToken.BEGIN_ARRAY) {
        beginArray()
        // The callback must consume the entry, or peek keeps returning the same token and the loop
        // never advances.
        while (peek() != JsonToken.END_ARRAY) nextEntry(peek())
        endArray()
        true
    } else {
        if (skipIfNotArray) skipValue()
        false
    }
}

fun JsonReader.readObjectEntries(
    skipIfNotObject: Boolean = true,
    block: (key: String, value: JsonToken) -> Unit
): Boolean {
    return if (peek() == JsonToken.BEGIN_OBJECT) {
        beginObject()
        while (peek() != JsonToken.END_OBJECT) block(nextName().lowercase(Locale.getDefault()), peek())
        endObject()
        true
    } else {
        if (skipIfNotObject) skipValue()
        false
    }
}
