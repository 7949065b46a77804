// Stand-in for the platform: the page cache of one open view (string values by key).
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.form.IPageCache;

public class FormPageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return values;
    }
}
