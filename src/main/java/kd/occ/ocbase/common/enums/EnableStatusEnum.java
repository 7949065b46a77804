/*
 * Single-constant enum exposing its code through getValue(); toString() and name() give the
 * constant name instead.
 */
package kd.occ.ocbase.common.enums;

/**
 * 使用状态（enable）："1" 可用。
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
