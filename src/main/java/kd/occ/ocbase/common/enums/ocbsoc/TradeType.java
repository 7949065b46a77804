package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 交易类型（单据类型参数 tradetype，写入单据 tradetype）；toString() 为编码。
 * "E"、"G" 两类不出现在销售订单的单据类型列表中。
 */
public enum TradeType {
    /** 普通销售 */
    NORMAL("A"),
    /** 直运销售 */
    DIRECT("B"),
    /** 寄售 */
    CONSIGN("C"),
    /** 分销 */
    DISTRIBUTION("D"),
    /** 借货 */
    BORROW("E"),
    /** 门店零售 */
    RETAIL("F"),
    /** 内部交易 */
    INTERNAL("G");

    /**
     * toString() returns the one-letter code, so it can be written to tradetype as is.
     */
    private final String value;

    TradeType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
