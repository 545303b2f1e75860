/*
 * Serializes a value to UTF-8 JSON with the given Gson TypeAdapter and returns the bytes as a JSON
 * request body. Characters pass from a Gson JsonWriter through an OutputStreamWriter and a
 * BufferOutputStream into an in-memory Buffer, which is then drained whole.
 */
package app.network.gson

import bufio.Buffer
import bufio.BufferOutputStream

import com.google.gson.Gson
import com.google.gson.TypeAdapter

import http.FileRequestBody
import http.MediaTypes

import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

import retrofit2.Converter

class GsonRequestBodyConverter<T>(@JvmField val gson: Gson, @JvmField val adapter: TypeAdapter<T>) : Converter<T, FileRequestBody> {

    override fun convert(value: T): FileRequestBody {
        val buffer = Buffer()
        val writer = OutputStreamWriter(BufferOutputStream(buffer), StandardCharsets.UTF_8)
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing flushes the writer chain, so bytes still held by the OutputStreamWriter reach
        // the buffer before it is read.
        jsonWriter.close()
        val content = buffer.readByteString(buffer.size)
        return FileRequestBody(MEDIA_TYPE, content, 1)
    }
    companion object {
        @JvmField
        val MEDIA_TYPE = MediaTypes.get("application/json; charset=UTF-8")
    }
}
