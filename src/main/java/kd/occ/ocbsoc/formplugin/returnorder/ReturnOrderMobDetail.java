/*
 * Shows one return order read-only on a mobile page. The order is loaded once from the
 * "returnorderid" form parameter and cached in a field. In view mode, afterCreateNewData copies
 * the header fields and item rows into the page model, sums the row quantities into "totalqty" and
 * then runs the header setup. calQtysByQty is a separate public step that turns one row's quantity
 * into a base-unit quantity.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobBusinessPlugin;

/**
 * 退货申请移动端详情页面插件
 */
public class ReturnOrderMobDetail extends OcbaseFormMobBusinessPlugin {

	/**
	 * initHeaderData compares its fromPage argument with this key; when they match, it takes the
	 * new-bill branch even for an existing order.
	 */
	private static final String OCSAA_CHANNEL = "ocsaa_channel";

	/**
	 * Cached order. It stays null until a "returnorderid" parameter is present, and initViewData
	 * reads from it without a null check.
	 */
	private DynamicObject returnOrder = null;
	
    /**
     * Loads lazily. After the first successful load every call returns the same object; while the
     * parameter is missing it returns null and tries again on the next call.
     */
    private DynamicObject getReturnOrder() {
		if(returnOrder != null) {return returnOrder;}
		Object returnOrderId = this.getParameter("returnorderid");
		if (returnOrderId != null) {
			returnOrder = BusinessDataServiceHelper.loadSingle(returnOrderId, "ocbsoc_returnorder");
		}
		return returnOrder;
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		returnOrder = getReturnOrder();
		
		// Only view mode fills the page. In other modes the model keeps whatever it was created
		// with.
		if(this.isView()) {
			initViewData();
			initHeaderData("");
		}
		
	}
	
	//页面查看显示
	private void initViewData() {
		DynamicObject order = getReturnOrder();
		IDataModel model = this.getModel();

        model.setValue("billno", order.get("billno"));
        model.setValue("billdate", order.get("billdate"));
        model.setValue("returnreason", order.get("returnreason"));
        // The stored status code becomes localized text shown in a label, not in a model field.
        String billStatus = this.getBillStatus4View(order.get("billstatus"));
        MobileControlUtils.LabelSetValue((Label) this.getControl("billstatus"), billStatus);
        model.setValue("returnchannel", order.get("returnchannel"));
        model.setValue("saleorg", order.get("saleorg"));
        model.setValue("billtype", order.get("billtype"));
        model.setValue("sumtaxamount", order.get("sumtaxamount"));
        model.setValue("remark", order.get("remark"));
        model.setValue("auditor", order.get("auditor"));
        model.setValue("auditdate", order.get("auditdate"));
        model.setValue("supplierid", order.get("supplierid"));

        DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
		if (itemEntry != null && !itemEntry.isEmpty()) {
			// All item rows are created in one batch. The returned indexes line up by position
			// with the source rows, so source row i is written to rowIndexes[i].
			int[] rowIndexes = model.batchCreateNewEntryRow("itementry", itemEntry.size());
			model.setValue("entrycount", itemEntry.size());
			for (int i = 0; i < itemEntry.size(); i++) {
				DynamicObject item = itemEntry.get(i);
				int rowIndex = rowIndexes[i];
				this.setValue("itemid", item.get("itemid"), rowIndex, false);
				this.setValue("qty", item.getBigDecimal("qty"), rowIndex, false);
				this.setValue("unit", item.get("unit"), rowIndex, false);
				this.setValue("price", item.getBigDecimal("price"), rowIndex, false);
				this.setValue("actualtaxprice", item.getBigDecimal("actualtaxprice"), rowIndex, false);
				// 图片
				DynamicObject itemDynObj =  this.getEntryF7Value("itementry", "itemid", rowIndex);
				if(itemDynObj != null) {
					this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex, false);
				}
			}
		}
		// Sums the rows now in the model. For example, rows with qty 2 and 3 give totalqty 5.
		BigDecimal totalQty = this.calcTotalQty();
		model.setValue("totalqty", totalQty);
	}
	
	/**
	 * 查看状态下的头部数据
	 */
	private void initHeaderData(String fromPage) {
		// A new bill, or a call with the channel page key, gets a fresh number and default
		// address. Otherwise only edit mode copies the address, number, reason and id from the
		// loaded order.
		if (!isAddNew() && !fromPage.equals(OCSAA_CHANNEL)) {
			if (isEdit()) {
				//设置收货地址
				this.setValue("consigneeaddress", returnOrder.get("consigneeaddress"));
				//设置编号
				this.setValue("billno", returnOrder.get("billno"));
				//设置退货原因
				this.setValue("returnreason", returnOrder.get("returnreason"));
				//id
				this.setValue("id", returnOrder.getLong("id"));
			}
		} else {
			// 单据编号
			String billNo = CodeRuleUtil.getCodeRule("ocbsoc_returnorder");
			this.setValue("billno", billNo);

			// 默认收货地址
			Object orderChannel = this.getModel().getValue("returnchannel");
			if (orderChannel != null) {
				// 获取客户ID
				long receiveChannelId = 0;
				// The return channel's "orderchannel" reference supplies the customer id. An id of
				// 0, when the reference is missing, skips the address lookup.
				DynamicObject receiveChannel = ((DynamicObject) orderChannel).getDynamicObject("orderchannel");
				receiveChannelId = receiveChannel == null ? 0 : receiveChannel.getLong("id");
				if (receiveChannelId > 0) {
					DynamicObject receiveAddress = ChannelHelper.getDefaultDeliveryAddressByChannelId(receiveChannelId);
					if (receiveAddress != null) {
						long receiveAddressId = receiveAddress.getLong("id");
						this.setValue("consigneeaddress", receiveAddressId);
					}
				}
			}
		}
	}

	/**
	 * 计算所填总数量
	 * @return
	 */
    private BigDecimal calcTotalQty(){
    	IDataModel model = this.getModel();
        DynamicObjectCollection itemList = model.getEntryEntity("itementry");
        // An empty or missing entry collection yields zero.
        BigDecimal totalQty = BigDecimal.ZERO;
        if (itemList != null && itemList.size() > 0) {
            for (DynamicObject item : itemList) {
                totalQty = totalQty.add(item.getBigDecimal("qty"));
            }
        }
        return totalQty;
    }
    
    /**
	 * 根据数量计算基本数量
	 * @param rowIndex
	 */
	public void calQtysByQty(int rowIndex) {
		DynamicObject orderEntry = getRowInfo("itementry", rowIndex);
		DynamicObject item = orderEntry.getDynamicObject("itemid");
		if(item != null) {
			BigDecimal alterQty =  orderEntry.getBigDecimal("qty");
			DynamicObject unitDynObj =  orderEntry.getDynamicObject("unit");
			BigDecimal alterBaseQty = BigDecimal.ZERO;
			// The "_id" field names read the referenced material and base-unit ids directly from
			// the row.
			long materialId = orderEntry.getLong(String.join("_", "materialid", "id"));
			long baseUnitId = orderEntry.getLong(String.join("_", "baseunit","id"));
			// With no unit on the row, the base quantity is written as zero.
			if(unitDynObj != null) {
				alterBaseQty = UnitConvertHelper.calculateDestQty(alterQty, materialId, unitDynObj.getLong("id"), baseUnitId);
			}
			this.setValue("baseqty", alterBaseQty, rowIndex);
		}
	}

	private String getBillStatus4View(Object v) {
		String billStatus = "";
        // A null code returns the literal text "null", and a code other than A, B, C or P returns
        // an empty string.
        if (v == null) {
			return "null";
		}
		switch (v.toString()) {
		case "A":
		billStatus = ResManager.loadKDString("暂存",
				"ReturnOrderMobDetail_0", "occ-ocbsoc-formplugin");
			break;
		case "B":
		billStatus = ResManager.loadKDString("已提交",
				"ReturnOrderMobDetail_1", "occ-ocbsoc-formplugin");
			break;
		case "C":
		billStatus = ResManager.loadKDString("已审核",
				"ReturnOrderMobDetail_2", "occ-ocbsoc-formplugin");
			break;
		case "P":
		billStatus = ResManager.loadKDString("预提交",
				"ReturnOrderMobDetail_3", "occ-ocbsoc-formplugin");
			break;
		}
		return billStatus;
	}
}
