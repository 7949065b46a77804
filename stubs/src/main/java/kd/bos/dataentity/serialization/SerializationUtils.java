// Stand-in for the platform: JSON (de)serialization (fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** A Set/List comes back with integral numbers as Long; other types are read as beans. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (Collection.class.isAssignableFrom(type)) {
            Collection<Object> c = Set.class.isAssignableFrom(type) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            for (Object o : JSONArray.parseArray(json)) {
                c.add(o instanceof Integer || o instanceof Short || o instanceof Byte ? Long.valueOf(((Number) o).longValue()) : o);
            }
            return (T) c;
        }
        return JSON.parseObject(json, type);
    }
}
