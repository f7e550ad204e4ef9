package app.util

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonReadersTest {

    @Test
    fun readsNestedEntriesWithLowercaseKeysAndSkipsOtherValues() {
        val reader = JsonReader(StringReader("""{"Servers":[{"Name":"a"},5,{"NAME":"b"}],"Count":7}"""))
        val read = mutableListOf<String>()
        assertTrue(reader.readObjectEntries { key, _ ->
            val isArray = reader.readArrayEntries {
                if (!reader.readObjectEntries { name, _ -> read += "$name=${reader.nextString()}" }) read += "skipped"
            }
            if (!isArray) read += "$key skipped"
        })
        assertEquals(listOf("name=a", "skipped", "name=b", "count skipped"), read)
        assertEquals(JsonToken.END_DOCUMENT, reader.peek())
    }
}
