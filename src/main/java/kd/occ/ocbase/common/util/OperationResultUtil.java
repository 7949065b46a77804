/*
 * Turns an operation result into one error text: the message is split into lines, blank lines are
 * dropped, the rest are trimmed and joined with "\n", and a localized generic failure text is used
 * when nothing remains.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果工具。
 */
public class OperationResultUtil {

    /** 失败操作的错误信息（结果的各条消息，按行连接）；没有消息时为通用的失败提示。 */
    public static String getErrorInfoMsg(OperationResult result) {
        if (result == null) {
            return failed();
        }
        StringBuilder s = new StringBuilder();
        String message = result.getMessage();
        if (message != null) {
            // Both "\n" and "\r\n" breaks are split, e.g. "a\r\n\r\n b " becomes "a\nb".
            for (String line : message.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    s.append(s.length() > 0 ? "\n" : "").append(line.trim());
                }
            }
        }
        return s.length() > 0 ? s.toString() : failed();
    }

    private static String failed() {
        return ResManager.loadKDString("操作失败。", "OperationResultUtil_0", "occ-ocbase-common");
    }
}
