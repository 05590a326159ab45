package com.google.firebase.k.i;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g_2;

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
public final class d_2 implements com.google.firebase.k.h.b {

  // Used for any type that has no registered encoder.
  private static final com.google.firebase.k.d_2<Object> e =
      (value, context) -> {
        throw new com.google.firebase.k.b(
            "Couldn't find encoder for type " + value.getClass().getCanonicalName());
      };

  private static final f_2<String> f = (value, context) -> context.d(value);

  private static final f_2<Boolean> g = (value, context) -> context.e(value);

  private static final b h = new b();

  private final Map<Class<?>, com.google.firebase.k.d_2<?>> a;
  private final Map<Class<?>, f_2<?>> b;
  /**
   * Fallback for types found in neither map. It starts as the encoder that throws "Couldn't find
   * encoder".
   */
  private com.google.firebase.k.d_2<Object> c;
  /**
   * Set only through h and handed to every new context. It is false unless changed.
   */
  private boolean d;

  public d_2() {
    this.a = new HashMap<>();
    this.b = new HashMap<>();
    this.c = e;
    this.d = false;
    // String, Boolean and Date start as value encoders. Registering an object encoder for one of
    // them with l removes that default.
    m(String.class, f);
    m(Boolean.class, g);
    m(Date.class, h);
  }

  @Override
  public com.google.firebase.k.h.b a(Class type, com.google.firebase.k.d_2 encoder) {
    return l(type, encoder);
  }


  /** Builds a data encoder with the configuration from this builder. */
  public com.google.firebase.k.a_2 f() {
    return new com.google.firebase.k.a_2() {
      @Override
      public String a(Object object) {
        StringWriter stringWriter = new StringWriter();
        try {
          // StringWriter itself never throws, so an IOException here comes from an encoder.
          // Whatever text was written before it is still returned.
          b(object, stringWriter);
        } catch (IOException e) {
          // ignore
        }
        return stringWriter.toString();
      }

      @Override
      public void b(Object object, Writer writer) throws IOException {
        // The builder's fields are read on each call, so settings changed after f also apply to
        // encoders already built.
        e_2 jsonDataEncoderContext =
            new e_2(
                writer, d_2.this.a, d_2.this.b, d_2.this.c, d_2.this.d);
        jsonDataEncoderContext.i(object, false);
        // Called once per encode, on the same context, after the root value.
        jsonDataEncoderContext.r();
      }
    };
  }

  /** Configures builder with the passed configurator. */
  public d_2 g(com.google.firebase.k.h.a_2 configurator) {
    configurator.a(this);
    return this;
  }

  public d_2 h(boolean ignoreNullValues) {
    this.d = ignoreNullValues;
    return this;
  }

  /**
   * Registers an object encoder for a specific class, replacing any value encoder registered for
   * it.
   */
  public <T> d_2 l(
      Class<T> type, com.google.firebase.k.d_2<? super T> encoder) {
    a.put(type, encoder);
    // Keeps each type in at most one map, so an object encoder and a value encoder never both
    // apply.
    b.remove(type);
    return this;
  }

  /**
   * Registers a value encoder for a specific class, replacing any object encoder registered for
   * it.
   */
  public <T> d_2 m(
      Class<T> type, f_2<? super T> encoder) {
    b.put(type, encoder);
    a.remove(type);
    return this;
  }

  private static final class b implements f_2<Date> {
    private static final DateFormat a;

    static {
      // For example, 1.5 s after the epoch formats as 1970-01-01T00:00:01.500Z. Locale.US keeps
      // the digits ASCII.
      a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      // Pinned to UTC so the literal 'Z' suffix is true. Without it, the device time zone would
      // shift every stamp.
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date date, g_2 context) throws IOException {
      context.d(a.format(date));
    }
  }
}
