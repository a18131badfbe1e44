package com.tallarix.common.oglml.utils;

import flexjson.JSONSerializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.json.JsonParser;

/**
 * Singleton class that provides utility routines for JsonParsers
 *
 */
public class JsonParserUtils {
	/**
	 * Created eagerly at class load, so getDefault never returns null and needs no locking.
	 */
	private static JsonParserUtils single = new JsonParserUtils();
    private JSONSerializer serializerCompact;
    private JSONSerializer serializerPretty;

    /**
     * single accessor method for JsonParserUtils
     * @return JsonParserUtils The singleton
     */
    public static JsonParserUtils getDefault() {
        return single;
    }

    /**
     * Default constructor
     */
    protected JsonParserUtils() {
        // Both serializers share the same exclusion rules and differ only in pretty printing; keep
        // the two lists in step when changing either.
        serializerCompact = new JSONSerializer();
        serializerCompact.prettyPrint(false);
        serializerCompact.exclude("modifiedBy.*");
        serializerCompact.exclude("createdBy.*");
        // Leaving out class, proxyClass and declaringClass keeps reflective type data out of the
        // JSON output.
        serializerCompact.exclude("*.class");
        serializerCompact.exclude("*.proxyClass");
        serializerCompact.exclude("*.declaringClass");
        serializerCompact.exclude("descriptor.contributor");

        serializerPretty = new JSONSerializer();
        serializerPretty.prettyPrint(true);
        serializerPretty.exclude("modifiedBy.*");
        serializerPretty.exclude("createdBy.*");
        serializerPretty.exclude("*.class");
        serializerPretty.exclude("*.proxyClass");
        serializerPretty.exclude("*.declaringClass");
        serializerPretty.exclude("descriptor.contributor");
    }

    /**
     * Returns the "java" version of a wrapped javascript object
     * @param val An Object (possible a wrapped javascript object)
     * @return Object The "java" version of the object
     */
    public Object unwrap(Object val) {
        // Functions are returned as they are, because there is no Java form to convert them into.
        if (val instanceof Function) {
            return val;
        } else {
            if (val instanceof NativeObject) {
                val = mapFromNative((NativeObject) val);
            } else if (val instanceof NativeArray) {
                // Array elements are unwrapped recursively, so nested objects and arrays become
                // Maps and Object arrays all the way down.
                Object objs[] = ((NativeArray)val).toArray();
                for (int i=0; i<objs.length; ++i) {
                        objs[i] = unwrap(objs[i]);
                }
                val = objs;
            } else if (val instanceof Wrapper) {
                val = ((Wrapper) val).unwrap();
            } else if ((val instanceof Double) || (val instanceof Float)) {
                // Whole-valued doubles become Integer, so 3.0 is returned as 3 while 3.5 stays a
                // Double; values outside the int range never compare equal after the cast and so
                // stay Double.
                if (((Number)val).doubleValue() == ((Number)val).intValue()) {
                    return ((Number)val).intValue();
                }
            } else if (val instanceof CharSequence) {
                val = val.toString();
            }
            return val;
        }
    }

    /**
     * returns a wrapped javascript object version of the provided java object
     * @param val A POJO
     * @param scope A scope in which to create the JavaScript Object
     * @return A JavaScript wrapped object
     */
    public Object wrap(Object val, Scriptable scope) {
		// The order matters here: the typed array checks must come before the Object[] case,
		// because every one of those arrays is also an Object[].
		if (val instanceof String[]) {
			String[] values = (String[]) val;
			NativeArray na = new NativeArray(values.length);
			for (int i=0; i<values.length; ++i) {
				// Elements of String and Number arrays are stored without calling wrap, so they
				// reach JavaScript as they are.
				na.put(i, na, values[i]);
			}
			return na;
		} else if (val instanceof Number[]) {
			Number[] values = (Number[]) val;
			NativeArray na = new NativeArray(values.length);
			for (int i=0; i<values.length; ++i) {
				na.put(i, na, values[i]);
			}
			return na;
		} else if (val instanceof Integer[]) {
			Integer[] values = (Integer[]) val;
			NativeArray na = new NativeArray(values.length);
			for (int i=0; i<values.length; ++i) {
				na.put(i, na, values[i]);
			}
			return na;
		} else if (val instanceof Float[]) {
			Float[] values = (Float[]) val;
			NativeArray na = new NativeArray(values.length);
			for (int i=0; i<values.length; ++i) {
				na.put(i, na, values[i]);
			}
			return na;
		} else if (val instanceof Byte[]) {
			Byte[] values = (Byte[]) val;
			NativeArray na = new NativeArray(values.length);
			for (int i=0; i<values.length; ++i) {
				na.put(i, na, values[i]);
			}
			return na;
		} else if (val instanceof Map[]) {
			Map[] values = (Map[]) val;
			NativeArray na = new NativeArray(values.length);
			for (int i=0; i<values.length; ++i) {
				// Map elements are wrapped recursively so each one becomes a JavaScript object
				// instead of a Java Map.
				na.put(i, na, wrap(values[i], scope));
			}
			return na;
		} else if (val instanceof Object[]) {
			Object[] values = (Object[]) val;
			NativeArray na = new NativeArray(values.length);
			for (int i=0; i<values.length; ++i) {
				na.put(i, na, wrap(values[i], scope));
			}
			return na;
		} else if (val instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<?, ?> value = (Map) val;
	        // Needs a Context entered on the current thread, because getCurrentContext is used to
	        // build the object literal.
	        Scriptable ret = ScriptRuntime.newObjectLiteral(new Object[0], new Object[0], new int[0],
	        		Context.getCurrentContext(), scope);
			for (Map.Entry<?, ?> entry : value.entrySet()) {
				// Keys become strings through toString, so a null key throws here; nested values
				// use the new object as their scope.
				ret.put(entry.getKey().toString(), ret, wrap(entry.getValue(), ret));
			}
			return ret;
		}
		return val;
	}

    /**
     * Transform a NativeObject into a Map structure
     * @param no Object to transform
     * @return Map&lt;String, Object&gt; representation of &lt;class&gt;no&lt;/class&gt;
     */
    public Map<String, Object> mapFromNative(NativeObject no) {
        // A LinkedHashMap keeps the object's property order in the result.
        Map<String, Object> retMap = new LinkedHashMap<String, Object>();
        for (Object id : no.getIds()) {
            // Each value goes through unwrap, so nested objects and arrays are converted as well.
            Object internal = no.get(id);
            Object val = unwrap(internal);
            retMap.put(id.toString(), val);
        }
        return retMap;
    }

    /**
     * Parse a JSON-formatted String into a Map structure
     * @param jsonText JSON-formatted text to parse
     * @return Map&lt;String, Object&gt; representation of &lt;class&gt;jsonText&lt;/class&gt;
     */
    public Map<String, Object> jsonToMap(String jsonText) {
        // The reference stays empty unless the top-level value is a JSON object, so arrays,
        // primitives and parse failures all give null.
        final AtomicReference<Map<String, Object>> ref = new AtomicReference<Map<String, Object>>();

        Context cx = Context.enter();
        // Without Java primitive wrapping, parsed strings and numbers come back as plain Java
        // values and not as wrapper objects.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);

        try {
            // The parser needs a scope to create objects in; this minimal scope is enough for it.
            JsonParser json = new JsonParser(cx, new ScriptableObject() {
                private static final long serialVersionUID = 988078380626489009L;

                public String getClassName() {
                    return null;
                }
            });

            try {
                Object jsonObject = json.parseValue(jsonText);
                if (jsonObject instanceof NativeObject) {
                    ref.set(mapFromNative((NativeObject) jsonObject));
                }
            } catch (JsonParser.ParseException e) {
                // Parse errors are printed and swallowed; callers only see a null result.
                System.err.println(e.getMessage() + " in " + jsonText);
                e.printStackTrace();
            }
        } finally {
            // Every Context.enter needs a matching exit on the same thread, even when parsing
            // throws.
            Context.exit();
        }
        return ref.get();
    }

    /**
     * Serializes an object to compact JSON
     * @param obj The object to serialize
     * @return The "compact" JSON-formatted String
     */
    public String serializeJSON(Object obj) {
    	return serializeJSON(obj, false);
    }
    
    /**
     * Serializes an object to JSON in the requested format
     * @param obj The object to serialize
     * @param pretty boolean for "pretty" or "compact" print format
     * @return The JSON-formatted String
     */
    public String serializeJSON(Object obj, boolean pretty) {
    	if (pretty)
    		return serializerPretty.deepSerialize(obj);
    	else
    		return serializerCompact.deepSerialize(obj);
    }
    
    /**
     * Unlike jsonToMap, this accepts any top-level JSON value and passes parse errors up to the
     * caller.
     */
    public Object parseJSON(String jsonStr) throws JsonParser.ParseException {
    	Context cx = Context.enter();
        cx.getWrapFactory().setJavaPrimitiveWrap(false);

        try {
            JsonParser json = new JsonParser(cx, new ScriptableObject() {
                private static final long serialVersionUID = 988078380626489009L;

                public String getClassName() {
                    return null;
                }
            });

            
            // The value is unwrapped before the Context is exited, so the caller gets plain Java
            // objects.
            Object jsonObject = json.parseValue(jsonStr);
            return unwrap(jsonObject);
        } finally {
            Context.exit();
        }

    }
}
