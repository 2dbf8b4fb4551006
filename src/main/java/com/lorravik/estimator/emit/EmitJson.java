/*
 * Builds a JSON text dump of an estimator session by joining fragments by hand, each made by a
 * Jackson mapper and then simplified by a post-order tree walk. ObjectMapperMaker builds a mapper
 * that writes map keys through Utils.summary and that can take extra type serializers before
 * construct registers the module. toJson turns a value into a tree, collapses any object whose
 * only field is "value", "normalizedValue" or "summary" into that field's value, and prints the
 * result. jsnNodeOfEstimatorSession parses the finished dump back into a tree. Each chain here
 * adds its serializers before calling construct, which is where the module is registered.
 */
package com.lorravik.estimator.emit;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.common.AlgorithmIP;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.run.EstimatorSession;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.StdSerializerProvider;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmitJson {

  private static final Logger L = LoggerFactory.getLogger(EmitJson.class);
  
  /**
   * Builder holding one module and one mapper; each newInstance call creates a fresh pair, so
   * serializers added in one chain do not reach mappers built elsewhere.
   */
  public static class ObjectMapperMaker {
    private final SimpleModule module;
    private final ObjectMapper mapper;
    
    private ObjectMapperMaker() {
      module = new SimpleModule("EstimatorJsonModule", new Version(3, 0, 0, null));
      mapper = new ObjectMapper();
    }
    
    /**
     * Every maker starts with a key serializer that writes each map key as Utils.summary of the
     * key object, so non-String keys become readable field names.
     */
    public static ObjectMapperMaker newInstance() {
      return new ObjectMapperMaker().
          addKeySerializer(
              new JsonSerializer<Object>() {
                @Override
                public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
                    throws IOException, JsonProcessingException {
                  jgen.writeFieldName(Utils.summary(value));
                }
              });
    }

    public <T> ObjectMapperMaker addSerializer(Class<? extends T> clazz, JsonSerializer<T> ser) {
      module.addSerializer(clazz, ser);
      return this;
    }

    public <T> ObjectMapperMaker addKeySerializer(JsonSerializer<Object> ser) {
      ((StdSerializerProvider) mapper.getSerializerProvider()).setKeySerializer(ser);
      return this;
    }

    /**
     * Registers the module filled by addSerializer and returns the maker's own mapper, so calling
     * construct twice returns the same instance.
     */
    public ObjectMapper construct() {
      mapper.registerModule(module);
      return mapper;
    }
  }

  /**
   * Post-order transform: arrays are rebuilt element by element into a new ArrayNode, object
   * fields are rewritten in place with their transformed children before fn sees the object, and
   * scalars pass through unchanged. Example: {"a":{"value":1}} has its inner object collapsed
   * first, giving {"a":1}, and only then is fn applied to the outer object.
   */
  public static JsonNode postWalk(fn1<JsonNode, ObjectNode> fn, JsonNode node) {
    if (node.isArray()) {
      ArrayNode arr = JsonNodeFactory.instance.arrayNode();
      for (Iterator<JsonNode> it = node.iterator(); it.hasNext();) {
        arr.add(postWalk(fn, it.next()));
      }
      return arr;
    } else if (node.isObject()) {
      for (Iterator<Map.Entry<String, JsonNode>> it = ((ObjectNode) node).getFields(); it.hasNext();) {
        Map.Entry<String, JsonNode> e = it.next();
        // setValue on the live entry replaces the child inside the given ObjectNode, so the input
        // tree is changed rather than copied.
        e.setValue(postWalk(fn, e.getValue()));
      }
      return fn.invoke((ObjectNode) node);
    } else {
      return node;
    }
  }

  /**
   * Round-trips the hand-built text through a plain mapper so callers get a tree; any build or
   * parse failure is wrapped in EstimatorRuntimeException.
   */
  public static JsonNode jsnNodeOfEstimatorSession(final EstimatorSession session) {
    try {
      ObjectMapper mapper = ObjectMapperMaker.newInstance().construct();
      JsonNode root = mapper.readValue(jsnDumpOfEstimatorSession(session), JsonNode.class);
      return root;
    } catch (Exception e) {
      throw new EstimatorRuntimeException(e);
    }
  }

  public static String jsnDumpOfEstimatorSession(final EstimatorSession session) {
    L.info("Generating json dump of session ..");

    StringBuilder sb = new StringBuilder();
    // Within cuts and macros, any Cell is written as just its memoir name; the cells section
    // further down uses cellMapper, which lacks this serializer, so full cell objects appear only
    // there.
    final ObjectMapper mapper =
        ObjectMapperMaker
        .newInstance()
        .addSerializer(Cell.class, new JsonSerializer<Cell>() {
          @Override
          public void serialize(Cell value, JsonGenerator jgen, SerializerProvider provider)
              throws IOException, JsonProcessingException {
            jgen.writeString(value.getMemoirName());
          }
        }).construct();

    fn1<String, Object> toJson = new fn1<String, Object>() {
      @Override
      public String invoke(Object o) {
        return EmitJson.toJson(mapper, o);
      }
    };
    
    sb.append("{\n");
    sb.append("\"args\"   :");
    // Args are joined with spaces first, so they appear as one JSON string rather than an array.
    sb.append(toJson.invoke(Utils.join(" ", (Object[]) session.getArgs())));
    sb.append(",\n");

    sb.append("\"libctx\" :");
    sb.append(toJson.invoke(session.getLibctx()));
    sb.append(",\n");

    sb.append("\"cuts\"   :[");
    sb.append(Utils.join(",\n           ", 
        Utils.map(new fn1<Object, Cut>() {

          @Override
          public Object invoke(Cut cut) {
            // Each cut result holds both the macro list and its diagnostics; the macros array is
            // always written, even when empty, while diag is added only when it has entries.
            RV<List<MacroLike>> rv = session.getCutResult(cut);
            List<MacroLike> macros = rv.rv();
            Set<String> diag = rv.diag().diagnostics();

            StringBuilder sb = new StringBuilder();
            sb.append("{\"cut\":");
            sb.append(toJson.invoke(cut));
            sb.append(",\n");
            
            sb.append("            \"macros\":[\n             ");
            sb.append(Utils.join(",\n              ", Utils.map(toJson, macros)));
            sb.append("\n            ]");
            
            if (diag.size() > 0) {
              sb.append(",\n            \"diag\":[\n             ");
              sb.append(Utils.join(",\n              ", Utils.map(toJson, diag)));
              sb.append("\n            ]");
            }
            sb.append("}");
            return sb;
          }
        }, session.getCuts()))); 
    sb.append("\n\t\t  ],\n");
    
    // Separate mapper without the Cell serializer, so each value in the cells map is written out
    // in full.
    final ObjectMapper cellMapper = ObjectMapperMaker.newInstance().construct();
    fn1<String, Object> toJsonCells = new fn1<String, Object>() {
      @Override
      public String invoke(Object o) {
        return EmitJson.toJson(cellMapper, o);
      }
    };
    
    sb.append("\"cells\"  :{");
    sb.append(Utils.join(",\n           ", 
        Utils.map(new fn1<Object, Map.Entry<String, Cell>>() {

          @Override
          public Object invoke(Map.Entry<String, Cell> e) {
            StringBuilder sb = new StringBuilder();
            sb.append(toJsonCells.invoke(e.getKey()));
            sb.append(":");
            sb.append(toJsonCells.invoke(e.getValue()));
            return sb;
          }
        }, session.getCells().entrySet()))); 
    sb.append("\n\t\t  }\n");

    sb.append("}");

    return sb.toString();
  }

  /**
   * Field names that mark a wrapper object; toJson replaces an object whose only field has one of
   * these names with that field's value.
   */
  private static final Set<String> uselessSingleKeys = Utils.hashSet("value", "normalizedValue", "summary");
  
  public static String toJson(ObjectMapper mapper, Object x) {
    
    // collapses an object with a single "useless" key into that key's value
    fn1<JsonNode, ObjectNode> singleKeyMapToVal = new fn1<JsonNode, ObjectNode>() {
      @Override
      public JsonNode invoke(ObjectNode node) {
        // Only the first field is examined: if no second field follows and its key is in
        // uselessSingleKeys, its value replaces the object; otherwise the break keeps the object.
        // Examples: {"value":3.5} becomes 3.5, {"value":1,"unit":"x"} is kept, and an empty object
        // skips the loop and is kept.
        for (Iterator<Map.Entry<String, JsonNode>> it = node.getFields(); it.hasNext();) {
          Map.Entry<String, JsonNode> e = it.next();
          if (! it.hasNext()) {
            if (uselessSingleKeys.contains(e.getKey())) {
              return e.getValue();
            }
          }
          break;
        }
        return node;
      }
    };

    JsonNode tree = mapper.valueToTree(x);
    JsonNode pwj  = postWalk(singleKeyMapToVal, tree);

    // Uses the printed form of the post-walked tree as the JSON text.
    return String.valueOf(pwj);
  }
 
  /**
   * Prints one AlgorithmIP through the default mapper, showing the key serializer and the
   * single-key collapse together.
   */
  public static void main(String[] args) throws Exception {
    ObjectMapper mapper = ObjectMapperMaker.newInstance().construct();
    System.out.println(toJson(mapper, new AlgorithmIP("1R1W_RL2")));
  }
}
