package com.google.firebase.encoders.json;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

import java.util.TimeZone;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Builds JSON data encoders from registered object and value encoders. */
public final class JsonDataEncoderBuilder implements EncoderConfig<JsonDataEncoderBuilder> {

  // Used for any type that has no registered encoder.
  private static final ObjectEncoder<Object> DEFAULT_FALLBACK_ENCODER =
      (value, context) -> {
        throw new EncodingException(
            "Couldn't find encoder for type " + value.getClass().getCanonicalName());
      };

  private static final ValueEncoder<String> STRING_ENCODER = (value, context) -> context.add(value);

  private static final ValueEncoder<Boolean> BOOLEAN_ENCODER = (value, context) -> context.add(value);

  private static final TimestampEncoder TIMESTAMP_ENCODER = new TimestampEncoder();

  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  /**
   * Fallback for types found in neither map. It starts as the encoder that throws "Couldn't find
   * encoder".
   */
  private ObjectEncoder<Object> fallbackEncoder;
  /**
   * Set only through ignoreNullValues and handed to every new context. It is false unless changed.
   */
  private boolean ignoreNullValues;

  public JsonDataEncoderBuilder() {
    this.objectEncoders = new HashMap<>();
    this.valueEncoders = new HashMap<>();
    this.fallbackEncoder = DEFAULT_FALLBACK_ENCODER;
    this.ignoreNullValues = false;
    // String, Boolean and Date start as value encoders. Registering an object encoder for one of
    // them with registerEncoder removes that default.
    registerEncoder(String.class, STRING_ENCODER);
    registerEncoder(Boolean.class, BOOLEAN_ENCODER);
    registerEncoder(Date.class, TIMESTAMP_ENCODER);
  }

  /** Builds a data encoder with the configuration from this builder. */
  public DataEncoder build() {
    return new DataEncoder() {
      @Override
      public String encode(Object object) {
        StringWriter stringWriter = new StringWriter();
        try {
          // StringWriter itself never throws, so an IOException here comes from an encoder.
          // Whatever text was written before it is still returned.
          encode(object, stringWriter);
        } catch (IOException e) {
          // ignore
        }
        return stringWriter.toString();
      }

      @Override
      public void encode(Object object, Writer writer) throws IOException {
        // The builder's fields are read on each call, so settings changed after build also apply to
        // encoders already built.
        JsonValueObjectEncoderContext jsonDataEncoderContext =
            new JsonValueObjectEncoderContext(
                writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
        jsonDataEncoderContext.add(object, false);
        // Called once per encode, on the same context, after the root value.
        jsonDataEncoderContext.close();
      }
    };
  }

  /** Configures builder with the passed configurator. */
  public JsonDataEncoderBuilder configureWith(Configurator configurator) {
    configurator.configure(this);
    return this;
  }

  public JsonDataEncoderBuilder ignoreNullValues(boolean ignoreNullValues) {
    this.ignoreNullValues = ignoreNullValues;
    return this;
  }

  /**
   * Registers an object encoder for a specific class, replacing any value encoder registered for
   * it.
   */
  @Override
  public <T> JsonDataEncoderBuilder registerEncoder(
      Class<T> type, ObjectEncoder<? super T> encoder) {
    objectEncoders.put(type, encoder);
    // Keeps each type in at most one map, so an object encoder and a value encoder never both
    // apply.
    valueEncoders.remove(type);
    return this;
  }

  /**
   * Registers a value encoder for a specific class, replacing any object encoder registered for
   * it.
   */
  @Override
  public <T> JsonDataEncoderBuilder registerEncoder(
      Class<T> type, ValueEncoder<? super T> encoder) {
    valueEncoders.put(type, encoder);
    objectEncoders.remove(type);
    return this;
  }

  private static final class TimestampEncoder implements ValueEncoder<Date> {
    private static final DateFormat TIMESTAMP_FORMAT;

    static {
      // For example, 1.5 s after the epoch formats as 1970-01-01T00:00:01.500Z. Locale.US keeps
      // the digits ASCII.
      TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      // Pinned to UTC so the literal 'Z' suffix is true. Without it, the device time zone would
      // shift every stamp.
      TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date date, ValueEncoderContext context) throws IOException {
      context.add(TIMESTAMP_FORMAT.format(date));
    }
  }
}
