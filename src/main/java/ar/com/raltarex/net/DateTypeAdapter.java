/*
 * Gson adapter that writes and reads Date values as text shaped like yyyy-MM-ddTHH:mm:ss.SSSZ,
 * always in UTC, using one SimpleDateFormat shared by both directions.
 */
package ar.com.raltarex.net;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, which is why both methods that
     * use it are synchronized.
     */
    private final DateFormat dateFormat;

    public DateTypeAdapter() {
        // The trailing Z is quoted, so it is matched as a literal letter rather than parsed as a
        // zone; the UTC zone set below supplies its meaning.
        this.dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        try {
            // Text missing any part of the pattern, such as the millisecond field, raises
            // ParseException, which is rethrown so Gson reports a parse failure.
            return dateFormat.parse(jsonElement.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
