/*
 * Turns the shopping cart checkout parameter into three ids and a list of cart row ids.
 * newInstance parses the text with fastjson. A bare array becomes the id list directly. For an
 * object, each key has its underscores removed and is lowercased before it is matched. addIds and
 * toLong coerce the values, and isFromShopCar reports whether any id survived.
 */
package kd.occ.ocbase.common.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 购物车结算参数（表单自定义参数 "shopcarparam"）。
 * 参数为 JSON 文本：{"orderchannelid":1,"saleorgid":2,"salechannelid":3,"cartids":[11,12]}；
 * 键不区分大小写，购物车行 id 也可用 "cardlist"/"cartlist"/"ids" 给出，或整个参数就是 id 数组。
 * 有购物车行 id 时即为从购物车下单。
 */
public class ShopCar {
    private long orderChannelId;
    private long saleOrgId;
    private long saleChannelId;
    /**
     * Holds Long values only, added by addIds after zero ids are dropped.
     */
    private final List<Object> cardList = new ArrayList<Object>();

    /** 解析参数；空或无法解析的参数得到一个“非购物车下单”的对象（不为 null）。 */
    public static ShopCar newInstance(String param) {
        ShopCar car = new ShopCar();
        if (param == null || param.trim().isEmpty()) {
            return car;
        }
        Object json;
        try {
            // Any runtime parse error is swallowed and the empty object is returned, so malformed
            // text reads as not coming from the cart.
            json = JSON.parse(param.trim());
        } catch (RuntimeException e) {
            return car;
        }
        if (json instanceof JSONArray) {
            car.addIds((JSONArray) json);
        } else if (json instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                // With underscores removed and lowercasing, "Sale_Org_Id" matches "saleorgid";
                // unknown keys are ignored, and ids under several list keys are all appended.
                String key = e.getKey().replace("_", "").toLowerCase();
                Object v = e.getValue();
                if ("orderchannelid".equals(key) || "orderchannel".equals(key)) {
                    car.orderChannelId = toLong(v);
                } else if ("saleorgid".equals(key) || "saleorg".equals(key)) {
                    car.saleOrgId = toLong(v);
                } else if ("salechannelid".equals(key) || "salechannel".equals(key)) {
                    car.saleChannelId = toLong(v);
                } else if ("cartids".equals(key) || "cardlist".equals(key) || "cartlist".equals(key) || "ids".equals(key)) {
                    car.addIds(v);
                }
            }
        }
        return car;
    }

    /**
     * Recurses through nested collections and comma-separated text, so ["11,12", 13] yields 11,
     * 12, 13; blank items and values that toLong turns into 0 are skipped.
     */
    private void addIds(Object v) {
        if (v instanceof Collection) {
            for (Object id : (Collection<?>) v) {
                addIds(id);
            }
        } else if (v instanceof String && ((String) v).contains(",")) {
            for (String id : ((String) v).split(",")) {
                addIds(id);
            }
        } else if (v != null && !v.toString().trim().isEmpty()) {
            long id = toLong(v);
            if (id != 0L) {
                cardList.add(id);
            }
        }
    }

    /**
     * Numbers are truncated with longValue; text must be an optional minus sign followed by
     * digits, otherwise the result is 0, so "12a" gives 0.
     */
    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.matches("-?\\d+") ? Long.parseLong(s) : 0L;
    }

    /** 是否从购物车结算下单（有购物车行）。 */
    public boolean isFromShopCar() {
        return !cardList.isEmpty();
    }

    public long getOrderChannelId() {
        return orderChannelId;
    }

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public long getSaleChannelId() {
        return saleChannelId;
    }

    /** 购物车行 id（Long）。 */
    public List<Object> getCardList() {
        return cardList;
    }
}
