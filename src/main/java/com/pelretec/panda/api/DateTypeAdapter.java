package com.pelretec.panda.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the payloads' dates: ISO 8601 date-times such as "2016-05-01T10:00:00Z" or
 * "2016-05-01T10:00:00.123+02:00" (created, updated, start_time, finish_time), and epoch seconds,
 * as a number or a string of digits (Instagram's created_time).
 */
class DateTypeAdapter implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String value = json.getAsString();
        if (value.matches("\\d+(\\.\\d+)?")) {
            return new Date((long) (Double.parseDouble(value) * 1000));
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value.replaceFirst("\\.\\d+", ""));
        } catch (ParseException e) {
            throw new JsonParseException(value, e);
        }
    }
}
