/*
 * One-constant enum whose toString() yields the stored code, so the constant can be compared as
 * text directly.
 */
package kd.occ.ocbase.common.enums;

/**
 * 勾选/启用标记："1" 是（与 enable 字段比较）。
 */
public enum Checked {
    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
