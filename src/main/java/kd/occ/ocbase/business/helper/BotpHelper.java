/*
 * Turns the '|'-separated address parts from bill conversion into customer address and linkman
 * records, reusing a matching record before creating one. Both methods load every record of the
 * customer and compare field by field. Values are trimmed and blanks treated as null, so " 123 "
 * matches "123" and an empty field matches a null one. The address returned by
 * createCustomerAddress can supply createCustomerLinkman's addressId.
 */
package kd.occ.ocbase.business.helper;

import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据转换（下推）的公共处理：把 '|' 分隔的收货地址（联系人|电话|行政区划|详细地址）落成客户地址（bd_address）和
 * 客户联系人（bd_customerlinkman）。同一客户下内容相同的地址 / 联系人已存在时直接使用，否则新建并保存。
 */
public class BotpHelper {

    /**
     * 客户地址：各段依次为 联系人、电话、行政区划、详细地址（拆分时末尾的空段已去掉，缺的段为空）。没有客户（0）时为 null。
     */
    public static DynamicObject createCustomerAddress(String[] addressParts, long customerId) {
        // Empty input gives null rather than an address with every field empty.
        if (customerId == 0L || addressParts == null || addressParts.length == 0) {
            return null;
        }
        String[] v = new String[4];
        // Parts after the fourth are ignored, and missing parts stay null. Example: {"Li", "138"}
        // fills linkman and phone and leaves division and detail null.
        for (int i = 0; i < 4 && i < addressParts.length; i++) {
            v[i] = text(addressParts[i]);
        }
        String[] fields = {"linkman", "phone", "admindivision", "detailaddress"};
        for (DynamicObject address : BusinessDataServiceHelper.load("bd_address", "id,customer," + String.join(",", fields),
                new QFilter("customer", "=", customerId).toArray())) {
            boolean same = true;
            for (int i = 0; i < fields.length; i++) {
                // All four fields must match, and the first match is returned as loaded.
                same &= Objects.equals(v[i], text(address.getString(fields[i])));
            }
            if (same) {
                return address;
            }
        }
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("bd_address");
        address.set("customer", customerId);
        for (int i = 0; i < fields.length; i++) {
            // Values are stored trimmed, with blanks as null, in the same form later lookups
            // compare.
            address.set(fields[i], v[i]);
        }
        SaveServiceHelper.save(new DynamicObject[] {address});
        return address;
    }

    /** 客户联系人（姓名、电话）的 id；不存在时新建，联系地址为 addressId（0 为无）。没有客户（0）时为 0。 */
    public static long createCustomerLinkman(String[] nameAndPhone, long customerId, long addressId) {
        // Unlike the address method, an empty array is accepted: it finds or creates a linkman
        // with null name and phone.
        if (customerId == 0L || nameAndPhone == null) {
            return 0L;
        }
        String name = nameAndPhone.length > 0 ? text(nameAndPhone[0]) : null;
        String phone = nameAndPhone.length > 1 ? text(nameAndPhone[1]) : null;
        for (DynamicObject linkman : BusinessDataServiceHelper.load("bd_customerlinkman", "id,customer,name,phone",
                new QFilter("customer", "=", customerId).toArray())) {
            if (Objects.equals(name, text(linkman.getString("name"))) && Objects.equals(phone, text(linkman.getString("phone")))) {
                // The primary key is cast to Long.
                return (Long) linkman.getPkValue();
            }
        }
        DynamicObject linkman = BusinessDataServiceHelper.newDynamicObject("bd_customerlinkman");
        linkman.set("customer", customerId);
        linkman.set("name", name);
        linkman.set("phone", phone);
        // addressId 0 is stored as no address. addressId is used only when creating a linkman,
        // never to choose an existing one.
        linkman.set("address", addressId == 0L ? null : addressId);
        SaveServiceHelper.save(new DynamicObject[] {linkman});
        return (Long) linkman.getPkValue();
    }

    /**
     * Trims text and turns null or blank into null, so stored and compared values use one form.
     */
    private static String text(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
