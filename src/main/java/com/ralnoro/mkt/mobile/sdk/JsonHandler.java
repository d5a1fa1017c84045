package com.ralnoro.mkt.mobile.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles class to JSON and JSON to class serialization. Current implementation is Gson based.
 */
public class JsonHandler {

  /**
   * A custom GsonBuilder instance.
   */
  private GsonBuilder gsonBuilder = null;

  /**
   * A Gson runtime instance.
   */
  private Gson gson = null;

  /**
   * Creates a new handler based upon Gson.
   */
  public JsonHandler() {
    // Initialize Gson processor.
    gsonBuilder = new GsonBuilder();
    // Set up a custom date serializer/deserializer.
    gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
    // Create an instance.
    gson = gsonBuilder.create();
  }

  /**
   * Returns a pojo representation of the Json string.
   * @param json Json string.
   * @param type Type of reference to build.
   * @param <T> Type providing smart cast.
   * @return The POJO.
   */
  public <T>T fromJson(String json, Type type){
    // Gson parse errors propagate to the caller. A date that does not match the pattern surfaces
    // as a JsonSyntaxException.
    return gson.fromJson(json, type);
  }

  public String toJson(Object src){
    return gson.toJson(src);
  }

  public <T>T fromJson(Reader json, Type type){
    return gson.fromJson(json,type);
  }

  public void toJson(Object src, Writer writer){
    gson.toJson(src,writer);
  }
  
  /**
   * A serialization helper.
   */
  private static class DateSerializer implements JsonSerializer, JsonDeserializer<Date> {

    /**
     * Date format to be used when serializing an object to JSON.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
   
    /**
     * Constructor. Sets up the date formatter.
     */
    private DateSerializer(){
      // Force UTC based date formats.
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      try {
          // SimpleDateFormat keeps mutable state, so every parse and format holds this lock.
          synchronized (dateFormat){
            // Input must end in a literal 'Z'. The text is read as UTC because the formatter's
            // zone is set to UTC.
            return dateFormat.parse(json.getAsString());
          }
      } catch (ParseException e) {
          throw new JsonSyntaxException(json.getAsString(), e);
      }
    }

    /**
     * Output is always UTC with millisecond precision and a literal 'Z' suffix.
     */
    public synchronized JsonElement serializeDate(Date date, Type typeOfT, JsonSerializationContext context) {
      String dateFmt;
      synchronized (dateFormat){
        // Produce the JSON Date representation in UTC time.
        dateFmt = dateFormat.format(date);
        return new JsonPrimitive(dateFmt);
      }
    }

    @Override
    public JsonElement serialize(Object src,  Type typeOfSrc, JsonSerializationContext context) {
      // The adapter is registered only for Date, so values routed here are Dates and the cast
      // holds.
      return serializeDate((Date) src, typeOfSrc, context);
    }
  }
}
