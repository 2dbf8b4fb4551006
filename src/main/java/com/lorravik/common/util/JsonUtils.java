/*
 * Converts between Java objects and JSON with the Jackson 1.x ObjectMapper, writing to files and
 * reading from files, strings or streams. Each reader builds a fresh mapper through getMapper, so
 * the unknown-property setting is chosen per call and no mapper state is shared between calls.
 * Every method turns checked failures into unchecked ones via Throwables.propagate, which rethrows
 * runtime exceptions and errors unchanged and wraps anything else.
 */
package com.lorravik.common.util;

import com.google.common.base.Throwables;
import com.lorravik.common.serialization.SerializationHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.type.TypeReference;
import org.codehaus.jackson.util.DefaultPrettyPrinter;

public class JsonUtils {

  /**
   * Indents the output through a pretty-printing writer; WriteJson writes the value compactly
   * instead.
   */
  public static void WriteJsonPretty(Object obj, String file) {
    ObjectMapper mapper = new ObjectMapper();
    ObjectWriter writer = mapper.prettyPrintingWriter(new DefaultPrettyPrinter());
    try {
      writer.writeValue(new File(file), obj);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  public static void WriteJson(Object obj, String file) {
    try {
      // The whole document is serialized into memory first and handed to SerializationHelper as
      // one byte buffer.
      ByteBuffer bb = ByteBuffer.wrap(new ObjectMapper().writeValueAsBytes(obj));
      SerializationHelper.writeByteBufferToFile(bb, file);
    } catch (Throwable t) {
      throw Throwables.propagate(t);
    }
  }

  public static <T> T ReadJson(Class<T> clazz, File file, boolean failOnUnknownProps) {
    try {
      return getMapper(failOnUnknownProps).readValue(FileUtils.getInputStream(file), clazz);
    } catch (Throwable t) {
      throw Throwables.propagate(t);
    }
  }

  public static <T> T ReadJson(TypeReference<T> tr, File file, boolean failOnUnknownProps) {
    try {
      return getMapper(failOnUnknownProps).readValue(FileUtils.getInputStream(file), tr);
    } catch (Throwable t) {
      throw Throwables.propagate(t);
    }
  }

  public static <T> T ReadJsonIgnoringComments(Class<T> clazz, File file,
      boolean failOnUnknownProps) {
    // Any line containing __comment is dropped whole, along with any other property on that line,
    // and the rest are joined with no separator, so the lines {, "__comment": "x",, "a": 1 and }
    // parse as {"a": 1}.
    StringBuilder sb = new StringBuilder();
    for (String line : FileUtils.ReadLines(file)) {
      if (line.contains("__comment"))
        continue;
      sb.append(line);
    }
    return ReadJson(clazz, sb.toString(), failOnUnknownProps);
  }

  public static <T> T ReadJsonIgnoringComments(TypeReference<T> tr, File file,
      boolean failOnUnknownProps) {
    // Same line filtering as the Class overload, then parsed through the TypeReference string
    // reader.
    StringBuilder sb = new StringBuilder();
    for (String line : FileUtils.ReadLines(file)) {
      if (line.contains("__comment"))
        continue;
      sb.append(line);
    }
    return ReadJson(tr, sb.toString(), failOnUnknownProps);
  }

  public static <T> T ReadJson(TypeReference<T> tr, String str, boolean failOnUnknownProps) {
    try {
      return getMapper(failOnUnknownProps).readValue(str, tr);
    } catch (Throwable t) {
      throw Throwables.propagate(t);
    }
  }

  public static <T> T ReadJson(Class<T> clazz, InputStream stream, boolean failOnUnknownProps) {
    try {
      return getMapper(failOnUnknownProps).readValue(stream, clazz);
    } catch (Throwable t) {
      throw Throwables.propagate(t);
    }
  }

  public static <T> T ReadJson(TypeReference<T> tr, InputStream stream, boolean failOnUnknownProps) {
    try {
      return getMapper(failOnUnknownProps).readValue(stream, tr);
    } catch (Throwable t) {
      throw Throwables.propagate(t);
    }
  }

  public static <T> T ReadJson(Class<T> clazz, String str, boolean failOnUnknownProps) {
    try {
      return getMapper(failOnUnknownProps).readValue(str, clazz);
    } catch (Throwable t) {
      throw Throwables.propagate(t);
    }
  }

  /**
   * With failOnUnknownProps false, JSON fields that have no matching property on the target type
   * are skipped instead of raising an error.
   */
  private static ObjectMapper getMapper(boolean failOnUnknownProps) {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
        failOnUnknownProps);
    return mapper;
  }
}
