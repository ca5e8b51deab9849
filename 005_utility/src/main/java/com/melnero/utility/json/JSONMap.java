/*
 * Wraps one JSON object string so values can be read by dot-separated key paths such as "b1.c1".
 * The json string is the only serialized state. The parsed root and the parser are transient, and
 * readObject rebuilds them from the string. Static variants take any JSONObject as the root, and
 * the instance methods forward to them with the parsed root.
 */
package com.melnero.utility.json;

import com.melnero.utility.string.StringUtil;
import com.melnero.utility.time.JodaTimeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings({"unused", "rawtypes"})
public final class JSONMap implements Serializable {
    private static final long serialVersionUID = -4887381561287381413L;

    // Transient because JSONParser is not serialized; initParser creates it on demand.
    private transient JSONParser parser;
    private String json;

    private transient JSONObject root;

    public JSONMap() {
        initParser();
    }

    // The top-level value must be an object. A parse error is rethrown as RuntimeException, and a
    // top-level array fails the JSONObject cast.
    public JSONMap(String json) {
        this();
        this.json = json;
        try {
            this.root = (JSONObject) parser.parse(json);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    // Reparses the stored text after default deserialization so that root is usable again. An
    // instance built with the no-arg constructor keeps root null.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (json != null) {
            initParser();
            try {
                this.root = (JSONObject) parser.parse(json);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Object getObject(JSONObject rootPath, String path) {
        String[] names = StringUtil.split("\\.", path);
        Object source = rootPath;
        Object retVal = null;
        int ctr = 0;
        for (String name : names) {
            if (source instanceof JSONObject) {
                ctr++;
                Object value = ((JSONObject) source).get(name);
                if (value == null) {
                    retVal = null;
                    break;
                } else {
                    source = value;
                    retVal = value;
                }
            }
        }
        if (ctr != names.length) {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Returns the value for the specified path. If the path value cannot be
     * resolved as a string, then a null is returned.
     * @param path The key path to get the value for.
     * @return The value for <code>path</code>.
     */
    public String getValue(String path) {
        return getValue(root, path);
    }

    /**
     * Returns the value for the specified path. If the path value cannot be
     * resolved as a string, then a null is returned.
     * @param path The key path to get the value for.
     * @return The value for <code>path</code>.
     */
    public static String getValue(JSONObject rootPath, String path) {
        // Non-string values are turned into text with String.valueOf, so a number 5 becomes "5"
        // and a nested object becomes its toString text.
        Object retVal = getObject(rootPath, path);
        if (retVal instanceof String) {
            return (String) retVal;
        } else if (retVal != null) {
            return String.valueOf(retVal);
        } else {
            return null;
        }
    }

    public JSONObject getRoot() {
        return this.root;
    }

    // The value must be a string; any other type fails the cast. The text is parsed with a new
    // SimpleDateFormat for the given pattern, and a parse failure is rethrown as RuntimeException.
    public static DateTime getDateTime(JSONObject rootPath, String path, String format) {
        String dateTime = (String) getObject(rootPath, path);
        Date date;
        try {
            date = new SimpleDateFormat(format).parse(dateTime);
        } catch (java.text.ParseException e) {
            throw new RuntimeException("invalid time", e);
        }
        return JodaTimeUtil.toDateTime(date);
    }

    public DateTime getDateTime(String path, String format) {
        return getDateTime(root, path, format);
    }

    // The value at the path must be a JSONArray, or the cast throws; a missing path returns null.
    public static JSONArray getArray(JSONObject rootPath, String path) {
        return (JSONArray) getObject(rootPath, path);
    }

    public JSONArray getArray(String path) {
        return getArray(root, path);
    }

    private Object getObject(String name) {
        return getObject(root, name);
    }

    @Override
    public String toString() {
        return json;
    }

    // Idempotent: it keeps any existing parser, so both the constructor and readObject can call
    // it.
    private void initParser() {
        if (parser == null) {
            parser = new JSONParser();
        }
    }

    public static void main(String[] args) {
        String s = "{\"a\":\"2011-06-15 23:10\",\"b1\":{\"c1\":\"2\"},\"b2\":[{\"c2\":\"2\"}]}";
        JSONMap map = new JSONMap(s);
        // Reaches inside an array by indexing it first and then resolving the path against the
        // element, since paths alone cannot cross arrays.
        System.out.println(JSONMap.getValue(((JSONObject)map.getArray("b2").get(0)), "c2"));
        // Prints null because "b2" holds an array.
        System.out.println(map.getValue("b2.c2"));
        System.out.println(map.getObject("b2.c3.c1"));
        System.out.println(map.getValue("b1.c1"));
        DateTime dt = map.getDateTime("a", "yyyy-MM-dd hh:mm");
        System.out.println(JodaTimeUtil.formatDateTime(dt, "E d MMM h:m a"));
    }
}
