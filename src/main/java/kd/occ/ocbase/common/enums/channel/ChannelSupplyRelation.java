/*
 * Supply relation codes with a lenient parser: parse() matches a code without regard to case, and
 * both toString() and getValue() return the code.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 供货关系（supplyrelation）："A" 组织供货（统销），"B" 渠道供货（子供）。
 */
public enum ChannelSupplyRelation {
    SUPPLY_ORG("A"),
    SUPPLY_CHANNEL("B");

    private final String value;

    ChannelSupplyRelation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 按编码取供货关系；空或未知编码为 null。 */
    public static ChannelSupplyRelation parse(String code) {
        if (code == null) {
            return null;
        }
        // Because the input is trimmed and compared without case, " a " parses to SUPPLY_ORG,
        // while an empty or blank string matches nothing and gives null.
        String c = code.trim();
        for (ChannelSupplyRelation r : values()) {
            if (r.value.equalsIgnoreCase(c)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
