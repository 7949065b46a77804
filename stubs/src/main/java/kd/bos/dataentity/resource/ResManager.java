// Stand-in for the platform: localized texts (the given text, formatted with the args if any).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        // Unlike the platform, this stub ignores resourceID and systemType and never translates.
        return args == null || args.length == 0 ? description : MessageFormat.format(description, args);
    }
}
