// Stand-in for the platform: extension-point proxy; here the only registered extension is the default plug-in.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        // Ignores type, extPointName and filter, which the platform uses.
        List<T> list = defaultPlugin == null ? Collections.<T>emptyList() : Collections.singletonList(defaultPlugin);
        return new PluginProxy<T>(list);
    }

    /** Applies fn to every registered extension, in order, and returns the results. */
    public <R> List<R> callAfter(Function<T, R> fn) {
        List<R> results = new ArrayList<R>(plugins.size());
        for (T p : plugins) {
            results.add(fn.apply(p));
        }
        return results;
    }
}
