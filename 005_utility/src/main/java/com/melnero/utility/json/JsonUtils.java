/*
 * Converts between MongoDB driver types and plain Java values. It covers DBObject/BSON lists to
 * and from lists and maps, and loose objects to Integer, Long, Double, Float, Boolean and String.
 * It also formats and parses dates as UTC strings. Most converters return null for null input and
 * throw RuntimeException for types they cannot handle. truncateJson shortens an over-long JSON
 * document. unwrapDBObject flattens the document into JsonValue leaves, and the loop then shortens
 * the longest string leaves in place through their containers.
 */
package com.melnero.utility.json;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.melnero.utility.string.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bson.types.BasicBSONList;

public class JsonUtils {
    
    /**
     * Never returns null: null or empty input gives an empty list, and each item contributes its
     * own toDBObject result.
     */
    public static BasicDBList convertToDBList(List<? extends JsonSerializable> list) {
        BasicDBList dbl = new BasicDBList();
        if (list != null && !list.isEmpty()) {
            for (JsonSerializable item : list) {
                dbl.add(item.toDBObject());
            }
        } 
        return dbl;
    }
    
    @SuppressWarnings("unchecked")
    public static <T> List<T> convertToList(BasicBSONList list) {
        if (list == null || list.isEmpty()) return Collections.emptyList();
        List<T> tList = new ArrayList<T>(list.size());
        for (Object obj : list) {
            tList.add((T) obj);
        }
        return tList;
    }

    /**
     * Unlike convertToDBList, null input gives null here, not an empty list.
     */
    public static BasicBSONList strListToBSON(List<String> list) {
        BasicBSONList bl = null;
        if (list != null) {
            bl = new BasicBSONList();
            for (String s : list) {
                bl.add(s);
            }
        }
        return bl;        
    }

    /**
     * Every element must be a String, or the cast throws ClassCastException; null input returns
     * null.
     */
    public static List<String> bsonToStrList(BasicBSONList bl) {
        List<String> list = null;
        if (bl != null) {
            list = new ArrayList<String>();
            for (Object o : bl) {
                list.add((String) o);
            }            
        }
        return list;        
    }

    /**
     * Numbers are truncated, so 3.9 gives 3. Strings go straight to parseInt with no trimming, so
     * "3.9" or " 3" throws NumberFormatException.
     */
    public static Integer asInteger(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Number) {
            return ((Number)obj).intValue();
        } else if (obj instanceof String) {
            return Integer.parseInt((String)obj);
        } else {
            throw new RuntimeException("cannot convert to integer: " + obj);
        }
    }

    /**
     * Same rules as asInteger but widened to long, so "9999999999" parses here where asInteger
     * would throw.
     */
    public static Long asLong(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Number) {
            return ((Number)obj).longValue();
        } else if (obj instanceof String) {
            return Long.parseLong((String)obj);
        } else {
            throw new RuntimeException("cannot convert to integer: " + obj);
        }
    }

    public static Double asDouble(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Number) {
            return ((Number)obj).doubleValue();
        } else if (obj instanceof String) {
            String str = (String) obj;
            str = str.trim();
            // Strips leading zeros but keeps at least one character. "007.5" becomes "7.5", "000"
            // becomes "0", and "0.5" becomes ".5", which parseDouble still reads as 0.5. A sign
            // such as "-05" stops the stripping at once.
            while (str.length() > 1 && str.charAt(0) == '0') {
                str = str.substring(1);
            }
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                throw new NumberFormatException(
                        "problem converting " + obj + " to double (" + e.getMessage() + ")");
            }
        } else {
            throw new RuntimeException("cannot convert to double: " + obj);
        }
    }

    /**
     * A Date instance is returned unchanged, and null gives null.
     */
    public static Date asDate(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Date) {
            return (Date) obj;
        } else if (obj instanceof String) {
            throw new RuntimeException("not implemented yet");
        } else {
            throw new RuntimeException("cannot convert to Date: " + obj);
        }
    }

    public static String asString(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof String) {
            return (String) obj;
        } else {
            return obj.toString();
        }
    }

    /**
     * Each value goes through asString, so nested objects and lists end up as their toString text,
     * and null values stay null.
     */
    public static Map<String,String> asStr2StrMap(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof DBObject) {
            Map<String,String> res = new HashMap<String,String>();
            DBObject dbo = (DBObject) obj;
            for (String key : dbo.keySet()) {
                res.put(key, asString(dbo.get(key)));
            }
            return res;
        } else {
            throw new RuntimeException("cannot convert to map: " + obj);
        }
    }

    /**
     * Each value goes through asInteger, so a non-numeric string throws and a null value stays
     * null.
     */
    public static Map<String,Integer> asStr2IntMap(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof DBObject) {
            Map<String,Integer> res = new HashMap<String,Integer>();
            DBObject dbo = (DBObject) obj;
            for (String key : dbo.keySet()) {
                res.put(key, asInteger(dbo.get(key)));
            }
            return res;
        } else {
            throw new RuntimeException("cannot convert to map: " + obj);
        }
    }

    /**
     * Each value goes through asDouble, with the same leading-zero handling.
     */
    public static Map<String,Double> asStr2DoubleMap(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof DBObject) {
            Map<String,Double> res = new HashMap<String,Double>();
            DBObject dbo = (DBObject) obj;
            for (String key : dbo.keySet()) {
                res.put(key, asDouble(dbo.get(key)));
            }
            return res;
        } else {
            throw new RuntimeException("cannot convert to map: " + obj);
        }
    }

    /**
     * Anything that is not a Boolean is compared as text, ignoring case: only "true", "1" and
     * "yes" give true. For example, the number 1 gives true, while 2, "no" or "TRUE " with a
     * trailing space give false.
     */
    public static Boolean asBoolean(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            String str = asString(obj);
            if (str == null) return null;
            else {
                if ("true".equalsIgnoreCase(str) || 
                        "1".equalsIgnoreCase(str) || 
                         "yes".equalsIgnoreCase(str)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public static boolean badResult(WriteResult wr) {
        if (wr == null) return true;
        String err = null;
        if (err != null) {
            return true;
        }
        return false;
    }

    public static String getSafeError(WriteResult wr) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public static DBObject mapToDBObject(Map<String, ? extends Object> map) {
        DBObject dbo = new BasicDBObject();
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            Object val = entry.getValue();
            if (val != null) {
                if (val instanceof Map) {
                    DBObject mapVal = mapToDBObject((Map) val);
                    dbo.put(entry.getKey(), mapVal);
                } else {
                    dbo.put(entry.getKey(), val);
                }
            }
        }
        return dbo;
    }
    
    /**
     * Any nested DBObject, including a BasicDBList since it is a DBObject, is converted
     * recursively into a map. Other values are copied as is.
     */
    public static Map<String,Object> asStr2ObjMap(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof DBObject) {
            Map<String,Object> res = new HashMap<String,Object>();
            DBObject dbo = (DBObject) obj;
            for (String key : dbo.keySet()) {
                Object val = dbo.get(key);
                if (val instanceof DBObject) {
                    Map<String, Object> mapVal = asStr2ObjMap(val);
                    res.put(key, mapVal);
                } else {
                    res.put(key, val);
                }
            }
            return res;
        } else {
            throw new RuntimeException("cannot convert to map: " + obj);
        }
    }
    
    /**
     * Float counterpart of asDouble with the same trimming and leading-zero rules, so "00.25"
     * parses as 0.25.
     */
    public static Float asFloat(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Number) {
            return ((Number)obj).floatValue();
        } else if (obj instanceof String) {
            String str = (String) obj;
            str = str.trim();
            while (str.length() > 1 && str.charAt(0) == '0') {
                str = str.substring(1);
            }
            try {
                return Float.parseFloat(str);
            } catch (NumberFormatException e) {
                throw new NumberFormatException(
                        "problem converting " + obj + " to float (" + e.getMessage() + ")");
            }
        } else {
            throw new RuntimeException("cannot convert to float: " + obj);
        }
    }

    public static final String TIME_ZONE_UTC = "UTC";
    
    /**
     * The 'Z' is a literal character, not a zone pattern, so the zone always comes from
     * setTimeZone.
     */
    public static final String YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String YYYY_MM_DD_T_HH_MM_SS_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Always renders in UTC, whatever the JVM default zone is. Date 0 gives
     * "1970-01-01T00:00:00.000Z".
     */
    public static String convertDateToUtcString(Date date) {
        DateFormat utc = getDateFormat(YYYY_MM_DD_T_HH_MM_SS_SSS_Z);
        utc.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_UTC));
        return utc.format(date);    
    }

    public static String convertDateToUtcString(Date date, String format) {
        DateFormat utc = getDateFormat(format);
        utc.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_UTC));
        return utc.format(date);    
    }

    /**
     * Builds the {"$date": "..."} shape around the millisecond UTC string; null gives null.
     */
    public static DBObject toMongoDate(Date date) {
        if (date == null) {
            return null;
        }
        return new BasicDBObject("$date", convertDateToUtcString(date));
    }

    /**
     * Reads the text as UTC. It must match the millisecond pattern, including the literal trailing
     * Z.
     */
    public static Date convertUtcStringToDate(String dateStr) throws ParseException {
        DateFormat utc = getDateFormat(YYYY_MM_DD_T_HH_MM_SS_SSS_Z);
        utc.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_UTC));
        return utc.parse(dateStr);    
    }

    public static Date convertUtcStringToDate(String dateStr, String format) throws ParseException {
        DateFormat utc = getDateFormat(format);
        utc.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_UTC));
        return utc.parse(dateStr);    
    }

    /**
     * For timestamps with second precision, such as "2000-01-01T00:00:00Z", which the millisecond
     * pattern would reject.
     */
    public static Date convertUtcStringWithoutMillisecondToDate(String dateStr) throws ParseException {
        DateFormat utc = getDateFormat(YYYY_MM_DD_T_HH_MM_SS_Z);
        utc.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_UTC));
        return utc.parse(dateStr);    
    }
    
    /**
     * Returns a new SimpleDateFormat per call. SimpleDateFormat is not thread-safe, so this keeps
     * the static helpers usable from concurrent threads.
     */
    public static DateFormat getDateFormat(String format) {
        return new SimpleDateFormat(format);
    }

    /**
     * Interprets the text in the caller's zone instead of UTC.
     */
    public static Date convertStringToDate(String dateStr, String format, TimeZone tz) throws ParseException {
        DateFormat df = getDateFormat(format);
        df.setTimeZone(tz);
        return df.parse(dateStr);    
    }

    /**
     * Truncate json string to max length
     * 
     * 1. find the string property with max length, use that as the weak link
     *    to truncate to a goal length
     * 
     */
    public static String truncateJson(String jsonStr, int maxLen) {
        // Short input comes back untouched. Longer input is reparsed, so the result is always
        // dbo.toString() and may differ in spacing from the input, even when little is cut.
        if (jsonStr == null || jsonStr.length() <= maxLen) return jsonStr;
        
        int iter = 0;
        DBObject dbo = BasicDBObject.parse(jsonStr);
        // The length being tracked is that of the re-serialized text, not of jsonStr, and it is
        // updated by estimate as values shrink.
        int len = dbo.toString().length();
        List<JsonValue> values = unwrapDBObject(dbo);
        while (!values.isEmpty()) {
            iter++;
            
            int maxValLen = 0;
            JsonValue maxLenVal = null;
            int iMax = -1;
            // The strict comparison makes the first of several equally long leaves win, in
            // document order.
            for (int i=0; i<values.size(); i++) {
                JsonValue v = values.get(i);
                if (v.jsonLen > maxValLen) {
                    maxValLen = v.jsonLen;
                    maxLenVal = v;
                    iMax = i;
                }
            }
            // only empty values remain, nothing more to trim
            if (maxLenVal == null) break;
            
            if (maxLenVal.value instanceof String) {
                // Sizes the cut so the whole document would just fit. For example, with len 150,
                // maxLen 100 and a longest string of 80 characters, 50 must go, leaving 80 - 50 -
                // 2 = 28 for this value after allowing for its quotes. The floor of 6 stops one
                // value from being cut to almost nothing.
                int lenToTrim = len  - maxLen;
                int maxLenThis = maxValLen - lenToTrim;
                maxLenThis -= 2;
                if (maxLenThis < 6) {
                    maxLenThis = 6;
                }
                maxLenVal.updateStringValue(StringUtil.midTrunc((String) maxLenVal.value, maxLenThis));
                // Subtracts how much this value's estimated length shrank. In the example, if
                // midTrunc returns 28 characters the new jsonLen is 30, len drops by 50 to 100,
                // and the loop stops.
                len -= maxValLen - maxLenVal.jsonLen;
                if (iMax >= 0) {
                    values.remove(iMax);
                }
            } else {
                // The longest leaf is not a string, so it cannot be shortened; it is only dropped
                // from the candidates.
                if (iMax >= 0) {
                    values.remove(iMax);
                }
            }
            if (len <= maxLen) break;
            // Each pass removes one candidate, so at most 26 values are looked at. The result can
            // still exceed maxLen when candidates or passes run out.
            if (iter > 25) break;
        }
        return dbo.toString();
    }
    
    /**
     * One leaf of the document, paired with its parent and its key or list index so it can be
     * rewritten in place. jsonLen starts as the raw toString length (0 for null) and includes the
     * two quotes after an update.
     */
    private static class JsonValue {
        DBObject container;
        Object indexKey;
        Object value;
        int jsonLen;
        
        JsonValue(DBObject aContainer, Object anIndexKey, Object aValue) {
            this.container = aContainer;
            this.indexKey = anIndexKey;
            this.value = aValue;
            this.jsonLen = aValue == null ? 0 : aValue.toString().length();
        }
        
        /**
         * A list element is removed and reinserted at the same index, so its position stays the
         * same. Any other key is simply overwritten in its object.
         */
        void updateStringValue(String str) {
            this.value = str;
            this.jsonLen = str.length() + 2;
            if (indexKey instanceof String) {
                container.put((String) indexKey, value);
            } else if (indexKey instanceof Integer && container instanceof BasicDBList) {
                ((BasicDBList) container).remove(((Integer) indexKey).intValue());
                ((BasicDBList) container).add((Integer) indexKey, value);
            }
        }

        @Override
        public String toString() {
            return "JsonValue [container=" + container + ", indexKey=" + indexKey + ", value=" + value
                    + ", jsonLen=" + jsonLen + "]";
        }        
    }
    
    /**
     * Flattens depth first. Nested objects and lists are descended into and are not candidates
     * themselves, so only scalar and null leaves are returned, in document order.
     */
    private static List<JsonValue> unwrapDBObject(DBObject dbo) {
        List<JsonValue> list = new ArrayList<JsonValue>();
        if (dbo != null) {
            if (dbo instanceof BasicDBList) {
                BasicDBList dbl = (BasicDBList) dbo;
                for (int i=0; i<dbl.size(); i++) {
                    Object o = dbl.get(i);
                    if (o instanceof DBObject) {
                        list.addAll(unwrapDBObject((DBObject) o));
                    } else {
                        list.add(new JsonValue(dbl, i, o));
                    }
                }
            } else if (dbo instanceof BasicDBObject) {
                BasicDBObject dbm = (BasicDBObject) dbo;
                for (String key : dbm.keySet()) {
                    Object o = dbm.get(key);
                    if (o instanceof DBObject) {
                        list.addAll(unwrapDBObject((DBObject) o));
                    } else {
                        list.add(new JsonValue(dbm, key, o));
                    }
                }
            }
        }
        return list;
    }
}
