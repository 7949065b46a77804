/*
 * Single-constant enum whose toString() returns its code, so the constant can be compared with the
 * stored closestatus text.
 */
package kd.occ.ocbase.common.enums;

/**
 * 关闭状态（closestatus）："B" 已关闭（正常为 "A"）。
 */
public enum CloseStatus {
    CLOSED("B");

    private final String value;

    CloseStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
