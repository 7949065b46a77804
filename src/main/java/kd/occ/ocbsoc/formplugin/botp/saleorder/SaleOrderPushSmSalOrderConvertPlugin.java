/*
 * Post-processes sales orders produced by converting a sale order into an SM sales order. For each
 * target bill, the pipe-delimited receive address is split to create a customer address and link
 * man. Currency, exchange rate table and rate are filled from the sales org, and every entry's
 * quantities and amounts are recalculated and summed onto the header. The bill then goes to a
 * remote default-value service. The order matters because setExChangeRate fills the rate and
 * currency that the amount step reads.
 */
package kd.occ.ocbsoc.formplugin.botp.saleorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.changemodel.AmountHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 订单下推SM销售订单 转换插件
 *
 */
public class SaleOrderPushSmSalOrderConvertPlugin extends AbstractConvertPlugIn {

	//收货客户
	private static final String BILL_RECCUSTOMER_ID = "reccustomer_id";
	//收货地址
	private static final String SALE_PROPERTIES_ADDRESS = "receiveaddress";
	//收货地址
	private static final String DELIVERADDRESSF7 = "deliveraddressf7";
	//收货联系人
	private static final String RECLINKMAN_ID = "reclinkman_id";

	/**
	 * Targets are found by the target main entity key. Each one is processed as address, then
	 * amounts, then defaults, and the object returned by the default service replaces the entity's
	 * data.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		for (int i = 0; i < entitys.length; i++) {
			DynamicObject billDynObj = entitys[i].getDataEntity();
			setBillHeadAddress(billDynObj);
			processAmount(billDynObj);
			entitys[i].setDataEntity(fillBillDefaultValue(billDynObj));
		}
	}

	private DynamicObject fillBillDefaultValue(DynamicObject billDynObj) {
		// Calls SalOrderDefaultValueService in the scmc/sm app with the bill and the flags TRUE
		// and FALSE. The returned object is cast and becomes the bill.
		return (DynamicObject) DispatchServiceHelper.invokeBizService("scmc", "sm",
				"SalOrderDefaultValueService", "fillBillDefaultValue", new Object[] {
						billDynObj, Boolean.TRUE, Boolean.FALSE });
	}
	/**
	 * 解析收货地址，生成客户地址及收货联系人
	 * @param bill
	 */
	private void setBillHeadAddress(DynamicObject bill) {
		// A null or empty address leaves the bill unchanged.
		String addressStr = bill.getString(SALE_PROPERTIES_ADDRESS);
		if (CommonUtils.isNull(addressStr))
			return;

		String[] addressStrs = addressStr.split("\\|");
		if (CommonUtils.isNull(addressStrs))
			return;

		// The address field is overwritten only when there are exactly four parts and the fourth
		// is non-empty; for example "a|b|c|d" leaves receiveaddress as "d".
		if (addressStrs.length == 4 && !CommonUtils.isNull(addressStrs[3]))
			bill.set(SALE_PROPERTIES_ADDRESS, addressStrs[3]);

		// All split parts, together with the receiving customer id, go to the address helper, and
		// its result is set as deliveraddressf7.
		long customerId = bill.getLong(BILL_RECCUSTOMER_ID);
		DynamicObject customerAddressObj = BotpHelper.createCustomerAddress(addressStrs, customerId);
		bill.set(DELIVERADDRESSF7, customerAddressObj);

		long customerAddressId = DynamicObjectUtils.getPkValue(customerAddressObj);
		// A link man is created only when a second part exists and is non-empty. It is built from
		// the first two parts and tied to the customer and the new address's pk; "a" alone creates
		// none.
		if (addressStrs.length >= 2 && !CommonUtils.isNull(addressStrs[1])) {
			long linkmanId = BotpHelper.createCustomerLinkman(new String[] { addressStrs[0], addressStrs[1] },
					customerId, customerAddressId);
			bill.set(RECLINKMAN_ID, Long.valueOf(linkmanId));
		}
	}

	private void processAmount(DynamicObject bill) {
		// This must run before exchangerate and currency are read below, because it may fill both.
		setExChangeRate(bill);

		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmountAndTax = BigDecimal.ZERO;
		BigDecimal curTotalAmount = BigDecimal.ZERO;
		BigDecimal curTotalAllAmount = BigDecimal.ZERO;

		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		// Amount and price precision come from the settlement currency, while local amount
		// precision comes from the bill currency.
		int amountPrecision = CurrencyHelper.getCurrencyAmountPrecision(settleCurrency);
		int pricePrecision = CurrencyHelper.getCurrencyPricePrecision(settleCurrency);
		int curAmountPrecision = CurrencyHelper.getCurrencyAmountPrecision(bill.getDynamicObject("currency"));

		boolean isTax = bill.getBoolean("istax");
		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		// Each entry is recalculated before its values are added. With no entries, every total is
		// set to zero.
		for (DynamicObject entry : entrys) {
			setEntryAmount(entry, isTax, exChangeRate, amountPrecision, curAmountPrecision, pricePrecision);

			totalAmountAndTax = totalAmountAndTax.add(entry.getBigDecimal("amountandtax"));
			totalAmount = totalAmount.add(entry.getBigDecimal("amount"));
			totalTaxAmount = totalTaxAmount.add(entry.getBigDecimal("taxamount"));

			curTotalAmount = curTotalAmount.add(entry.getBigDecimal("curamount"));
			curTotalAllAmount = curTotalAllAmount.add(entry.getBigDecimal("curamountandtax"));
		}

		bill.set("totalamount", totalAmount);
		bill.set("totaltaxamount", totalTaxAmount);
		bill.set("totalallamount", totalAmountAndTax);

		// The local-currency totals come only from curamount and curamountandtax.
		bill.set("curtotalamount", curTotalAmount);
		bill.set("curtotalallamount", curTotalAllAmount);
	}

	private void setExChangeRate(DynamicObject bill) {
		long saleOrgId = DynamicObjectUtils.getPkValue(bill, "org");

		// Currency and rate table are filled from the org only when the org pk is positive and the
		// field is empty; existing values are kept.
		if (saleOrgId > 0L) {
			DynamicObject currency = bill.getDynamicObject("currency");
			if (currency == null) {
				currency = CurrencyHelper.getCurrency(saleOrgId);
				bill.set("currency", currency);
			}

			DynamicObject exRateTable = bill.getDynamicObject("exratetable");
			if (exRateTable == null) {
				exRateTable = CurrencyHelper.getExRateTable(saleOrgId);
				bill.set("exratetable", exRateTable);
			}
		}

		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		// The rate is looked up only when it is null or zero and the currency, settlement
		// currency, table and exratedate are all present. Otherwise it stays as it was.
		if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
			Date bizTime = bill.getDate("exratedate");
			long curId = DynamicObjectUtils.getPkValue(bill, "currency");
			long settleCurId = DynamicObjectUtils.getPkValue(bill, "settlecurrency");
			long exRateTableId = DynamicObjectUtils.getPkValue(bill, "exratetable");

			if (curId > 0L && settleCurId > 0L && exRateTableId > 0L && bizTime != null) {
				exChangeRate = CurrencyHelper.getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
				bill.set("exchangerate", exChangeRate);
			}
		}
	}

	private void setEntryAmount(DynamicObject entryDynObj, boolean isTax, BigDecimal exChangeRate, int amountPrecision, int curAmountPrecision, int pricePrecision) {
		BigDecimal qty = entryDynObj.getBigDecimal("qty");
		BigDecimal baseQty = entryDynObj.getBigDecimal("baseqty");

		DynamicObject materialDynObj = entryDynObj.getDynamicObject("material");
		long auxUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "auxunit");
		// auxqty is converted from baseqty using the material's master id, base unit and aux unit,
		// and only when a material and aux unit are set.
		if (materialDynObj != null && auxUnitId > 0L) {
			long baseUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "baseunit");
			long masterid = DynamicObjectUtils.getPkValue(materialDynObj, "masterid");

			entryDynObj.set("auxqty", UnitConvertHelper.calculateDestQty(baseQty, Long.valueOf(masterid), Long.valueOf(baseUnitId), Long.valueOf(auxUnitId)));
		}

		BigDecimal price = entryDynObj.getBigDecimal("price");
		BigDecimal priceAndTax = entryDynObj.getBigDecimal("priceandtax");
		BigDecimal taxRate = entryDynObj.getBigDecimal("taxrate");
		String discountType = null;
		BigDecimal discountRate = null;

		discountType = entryDynObj.getString("discounttype");
		discountRate = entryDynObj.getBigDecimal("discountrate");

		// Entries with a null qty keep all their price and amount fields unchanged.
		if (qty != null) {
			BigDecimal amountandtax = entryDynObj.getBigDecimal("amountandtax");
			Map<String, Object> amountMap;

			// A positive amountandtax drives a back-calculation from that total and the discount
			// amount. A zero or negative amountandtax recalculates from price, tax rate and
			// discount type and rate instead.
			if (amountandtax.compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal discountAmount = entryDynObj.getBigDecimal("discountamount");
				amountMap = AmountHelper.calByKneadTaxAmount(qty, isTax, priceAndTax, taxRate, discountAmount, exChangeRate, amountandtax, amountPrecision, curAmountPrecision, pricePrecision);
			} else {
				amountMap = AmountHelper.calAmountByPrice(qty, isTax, price, priceAndTax, taxRate, discountType, discountRate, exChangeRate, amountPrecision, curAmountPrecision, pricePrecision);
			}

			// The helper map's keys are written back one to one, so both branches must return all
			// ten keys.
			entryDynObj.set("price", amountMap.get("price"));
			entryDynObj.set("priceandtax", amountMap.get("priceandtax"));
			entryDynObj.set("discountrate", amountMap.get("discountrate"));
			entryDynObj.set("amount", amountMap.get("amount"));
			entryDynObj.set("taxamount", amountMap.get("taxamount"));
			entryDynObj.set("amountandtax", amountMap.get("amountandtax"));
			entryDynObj.set("discountamount", amountMap.get("discountamount"));
			entryDynObj.set("curamount", amountMap.get("curamount"));
			entryDynObj.set("curtaxamount", amountMap.get("curtaxamount"));
			entryDynObj.set("curamountandtax", amountMap.get("curamountandtax"));
		}
	}

}
