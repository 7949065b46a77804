/*
 * Single-constant enum whose getValue() yields the type id as text, so compare it with the String
 * form of an id, not a long.
 */
package kd.occ.ocbase.common.enums;

/**
 * 商品类型：值为商品类型（itemtypeid）的主键文本。组合商品的类型 id 为 870945697287898112。
 */
public enum GoodsTypeEnum {
    COMBINEGOODS("870945697287898112");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
