package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * Edit form plugin for sale orders: lifecycle handlers (create, load, bind, copy),
 * operation dispatch and listener registration.
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    private static Log log = LogFactory.getLog(SaleOrderEdit.class);
    private Map<String, Object> tempCache = new HashMap<>();
    private SaleOrderAlgorithmForForm orderAlgo = null;
    private static final String SPLITKEY = "&";
    private static final String PLANE_ENTRYPANEL = "plane_entrypanel";
    private static final String PARAM_ISDIRECTSUBMIT = "isdirectsubmit";
    private static final String PARAM_HASRIGHT = "hasRight";
    private static final List<String> subEntryControl_copy = Arrays.asList(new String[]{"sub_itemid1",
            "sub_requestdate1", "sub_unitid1", "sub_qty1", "sub_stockorgid1", "sub_warehouseid1", "distributionmodeid1",
            "kneadtaxamount1", "substandardamount1", "subremark1", "sub_saleattrid1", "sub_baseqty1", "sub_assistqty1"});
    private static final List<String> subEntryControl = Arrays.asList(new String[]{"sub_itemid", "sub_requestdate",
            "sub_unitid", "sub_qty", "sub_stockorgid", "sub_warehouseid", "distributionmodeid", "kneadtaxamount",
            "substandardamount", "subremark", "sub_saleattrid", "sub_baseqty", "sub_assistqty"});
    /**
     * Maps item entry fields to the matching copy-variant sub-entry fields (suffix "1").
     */
    private static final Map<String, String> entryControl = new HashMap<String, String>() {
        {
            put("itemid", "sub_itemid1");
            put("saleattrid", "sub_saleattrid1");
            put("unit", "sub_unitid1");
            put("approvebaseqty", "sub_baseqty1");
        }
    };
    private static final String[] ITEMENTRYSUMFIELDSTRS = {"promotiondiscount", "recdiscount", "discountamount",
            "taxamount", "tax", "amount", "amount", "standardamount", "beforetaxamount", "localtaxamount", "localtax",
            "localamount", "reqqty", "approveqty", "reqbaseqty", "approvebaseqty", "assistreqqty", "approveassistqty",
            "closerecdiscount", "closetaxamount", "actualtaxamount"};
    private static final String[] RECNTRYSUMFIELDSTRS = {"usedamount", "closeusedamount", "actualusedamount"};

	private boolean isCanSubmit  = true;

    /**
     * Created lazily on first use and reused for this view.
     */
    protected SaleOrderAlgorithmForForm getAlgorithm(){
        if(orderAlgo==null){
            orderAlgo=new SaleOrderAlgorithmForForm(this.getView());
        }
        return orderAlgo;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this,"saleorgid","salechannelid","orderchannelid","salerid","departmentid","entryreceiveaddressid","itemid","unit",
                "assistunitid","settleorgid","entryreceivechannelid","sub_stockorgid","sub_warehouseid","sub_warehouseid1","billtypeid","accounttypeid","receiptoffsetid","taxrateid","sub_stockorgid1","regionid","orderlinetypeid","invoeicetakerid","channelwarehouseid","billtypedata");
        Toolbar tb= this.getView().getControl("tbmainentry");
        if(tb!=null){
            tb.addItemClickListener(this);
        }
        Toolbar tbdeliver= this.getView().getControl("tbdeliverentry");
        if(tbdeliver!=null){
            tbdeliver.addItemClickListener(this);
        }
        Toolbar planetbdeliver= this.getView().getControl("plane_tbdeliverentry");
        if(planetbdeliver!=null){
            planetbdeliver.addItemClickListener(this);
        }
        EntryGrid entry=this.getControl("itementry");
        if (entry!=null) {
            entry.addRowClickListener(this);
        }
        EntryGrid recEntry=this.getControl("recentryentity");
        if (recEntry!=null) {
            recEntry.addCellClickListener(this);
        }

        this.addTabSelectListener(this, new String[]{"tabap1"});

    }

    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Imported bills skip these defaults.
        if (!this.isFromImport()) {
            this.saleOrgChanged();
            this.setValue("exratedate", DateUtil.getNowDate());
            this.setValue("billtypedata", this.getValue(getBillTypeIdKey()));
            this.setDefaultValueByBillTypeData();
            this.setValue("requestdate",DateUtil.getNowDate());
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Mirrors the bill type into billtypedata with the false flag, as in afterBindData.
        this.setValue("billtypedata", this.getValue(getBillTypeIdKey()), false);
        String checked = "P";

        Object billStatus = this.getValue("billstatus");

        // A bill with status "P" opens in edit status.
        if(checked.equals(billStatus)){
        	this.getView().setStatus(OperationStatus.EDIT);
		}

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        exChangeRateEnable();
        boolean isCreateNew=this.isNewCreate();
        if (isCreateNew) {
        	createRecEntityNewEntryRow();
            DynamicObjectCollection itemEntryColl=this.getModel().getEntryEntity("itementry");
            int size = itemEntryColl.size();
            for(int row=0;row<size;row++){
                // On a new bill, the rebate amount is recalculated only for rows that already
                // carry an order line type.
                long orderLineTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("orderlinetypeid", row));
                if(orderLineTypeId>0){
                    calculateRecBillAmount("orderlinetypeid", row);
                }
            }
        }

        DynamicObjectCollection recentrycoll=this.getModel().getEntryEntity("recentryentity");
        for(DynamicObject rowobj : recentrycoll){
        	// A join amount whose sign is opposite to the used amount's is negated so both share
        	// one sign, e.g. join -50 with used 30 becomes 50. A zero on either side leaves the
        	// row unchanged.
        	if (BigDecimal.ZERO.compareTo(rowobj.getBigDecimal("joinamount"))>0 && (BigDecimal.ZERO).compareTo(rowobj.getBigDecimal("usedamount"))<0
        	||  BigDecimal.ZERO.compareTo(rowobj.getBigDecimal("joinamount"))<0 && (BigDecimal.ZERO).compareTo(rowobj.getBigDecimal("usedamount"))>0) {
        		rowobj.set("joinamount", BigDecimal.ZERO.subtract(rowobj.getBigDecimal("joinamount")));
        	}
        	if(!isCreateNew) {
        		// seq is 1-based and the enable call takes a 0-based row index.
        		setRecentryentityEnable(rowobj.getInt("seq")-1);
        	}
        }
        //设置返利账户影藏域--- start
        Object supplyRelation = getValue("supplyrelation");
        setRebateAccountType(supplyRelation);
        if(!CommonUtils.isNull(recentrycoll)){
            // The balance table is filled from row 0 of the order channel, and only when rebate
            // rows exist.
            getRebateAccountAmountInfo("orderchannelid",0);//余额套表
            this.getView().updateView("recentryentity");
        }
        //设置返利账户影藏域--- end
        setFieldsVisible();
        this.setSubEntryCopy();//加载后复制

        // Falls back to billtypeid when billtypedata is still empty after binding.
        Object billtypeData = this.getF7Value("billtypedata");
        if(billtypeData==null){
            Object billtypeId = this.getF7Value("billtypeid");
            this.setValue("billtypedata", billtypeId,false);
        }
        // Change events are turned on only after the bind-time setValue calls above. For a loaded
        // bill the changed flag is then reset, so those calls do not mark it as modified.
        this.triggerChangeEvent=true;
        if(!isCreateNew) this.getModel().setDataChanged(false);

        this.setPromotionEntityEnable();//设置促销子单据体已启用字段锁定

        // Customer is mandatory only when the supply relation is "A".
        this.setMustInput("customerid", "A".equals(this.getValue("supplyrelation")));
        this.setSaleChannelVisible();//设置分销渠道是或不可见以及必录

        this.setFiledEnableAndVisible();
        this.setPlaneEntrypanelVisible();//是否显示执行计划
        this.setOrderLineTypeVisibleBySupplyRelation(this.getValue("supplyrelation"));
        this.setMustInput("billtypedata",true);
        this.setBillTypeEnable();//设置单据类型是否可录

        this.setItemEntrySumFiled("approveqty");
        this.setItemEntrySumFiled("usedamount");

        this.setFieldVisibleByAccountUseModel();//根据账户平台参数配置添加字段

        this.setPresubmitVisible();
    }
    
    private void setPresubmitVisible(){
    	boolean enableSub = SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder");
    	// The cancel-submit button shows only when pre-submit is enabled and the form entity is
    	// exactly ocbsoc_saleorder.
    	if (!enableSub || !"ocbsoc_saleorder".equals(this.getView().getEntityId())) {
    		this.getView().setVisible(false, "btn_cancelsubmit");
		}
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().deleteEntryData("reserveitementry");//清除预留
        this.getModel().deleteEntryData("recentryentity");//清楚使用返利单据
        this.getModel().deleteEntryData("promotion_entry");//清除促销子单据
        this.getModel().deleteEntryData("recdiscountentry");//清除折让单
        this.setValue("exratedate", DateUtil.getNowDate());//汇率日期
        Object orgrel =this.getF7PKValue("orderchannelid");
        DynamicObject orderchannel= (DynamicObject) this.getF7Value("orderchannelid");
        long rebateChannelId= DynamicObjectUtils.getPkValue(orderchannel,"rebatechannel");
        long businessChannelId= DynamicObjectUtils.getPkValue(orderchannel,"businesschannel");
        long distributionChannelId= DynamicObjectUtils.getPkValue(orderchannel,"dispatchchannel");
        // Rebate and business channels fall back to the order channel when the order channel has
        // none. The distribution channel has no fallback and is set to null with status "0".
        this.setValue("rebatechannelid",rebateChannelId>0 ? rebateChannelId:orgrel);//返利渠道
        this.setValue("businesschannelid",businessChannelId>0 ? businessChannelId:orgrel);//业务渠道
        this.setValue("distributionchannelid",distributionChannelId>0 ? distributionChannelId:null);//分销渠道
        this.setValue("distributionstatus",distributionChannelId>0 ? "1":"0");//分销渠道状态
        long orderChannelId= DynamicObjectUtils.getPkValue(orderchannel);
        Object vehicleid = null;
        if(orderChannelId>0){
            // Only the first vehicle point is used. Delivery way is "B" when one is found,
            // otherwise "A".
            List<Long> ids = SaleOrderBusinessHelper.queryVehicle(orderChannelId).get(orderChannelId);
            if(!CollectionUtils.isEmpty(ids)){
                vehicleid = ids.get(0);
            }
        }

        this.setValue("vehicleid",vehicleid);//装车点
        this.setValue("deliveryway",vehicleid!=null?"B":"A");//配送方式

        Object valetOrder = this.getValue("isvaletorder");
        boolean isValetOrder = "1".equals(valetOrder);
        // Valet orders start the copy with no sale channel.
        if(isValetOrder) this.setValue("salechannelid",null);

        long balanceChannelId=DynamicObjectUtils.getPkValue(orderchannel,"balancechannel");
        // Balance and price channels fall back to the order channel the same way as the rebate
        // channel above.
        this.setValueByImport("balancechannelid", balanceChannelId>0 ? balanceChannelId:orgrel);//返利结算渠道
        long priceChannelId=DynamicObjectUtils.getPkValue(orderchannel,"pricechannel");
        this.setValueByImport("pricechannelid", priceChannelId>0 ? priceChannelId:orgrel);//价格渠道
        this.setValue("iscontrolorderqty",DynamicObjectUtils.getBoolean(orderchannel,"iscontrolorderqty"));//控制商城订单量

        //设置默认供货商
        setSupplier();

        this.initDefaultArrivalDate();

        this.verifySaleControlItemId();
        
        int size=this.getModel().getEntryRowCount("itementry");

        DynamicObjectCollection itemEntryColl=this.getModel().getEntryEntity("itementry");
        
        boolean isSale = false;
        boolean isRebate = false;
        boolean isBudget = false;
        
        this.setOrderLineTypeBySupplyRelation(this.getValue("supplyrelation"));
        
        // The flags are declared outside the loop, so a row without an order line type keeps the
        // issale/isrebate/isbudget values of the last row that had one.
        for(int rowindex=0;rowindex<size;rowindex++){
        	this.setValue("entryrequestdate", this.getDateFieldValue("requestdate"), rowindex);
            this.copyCombineEntry(itemEntryColl,rowindex);
            
            this.fetchTaxPrice("approveqty", rowindex);
            this.getAlgorithm().calByEntryChange("approveqty", rowindex);
            
            DynamicObject objec = itemEntryColl.get(rowindex);
            // Plan sub-rows are cleared after the price and algorithm recalculation of this row.
            objec.getDynamicObjectCollection("subentryentity").clear();//复制单据行时，需要清空子单据行
            
            DynamicObject orderLindeTypeDynObj = objec.getDynamicObject("orderlinetypeid");
            if(orderLindeTypeDynObj != null) {
            	isSale = orderLindeTypeDynObj.getBoolean("issale");
            	isRebate = orderLindeTypeDynObj.getBoolean("isrebate");
            	isBudget = orderLindeTypeDynObj.getBoolean("isbudget");
            }
            
            this.setValue("issale", isSale,rowindex);
            this.setValue("isrebate", isRebate,rowindex);
            this.setValue("isbudget", isBudget,rowindex);
            this.setIsKneadPrice(rowindex);
            
            DynamicObject itemobj = objec.getDynamicObject("itemid");
            if(itemobj!=null){
            	this.setValue("isspecifykneadprice", itemobj.getBoolean("isspecifykneadprice"), rowindex);
            	this.setValue("kneadprice", itemobj.getBigDecimal("kneadprice"), rowindex);
            }
        }
        //删除促销信息行
        if(!CommonUtils.isNull(itemEntryColl)){
            // Promotion rows are removed only after the loop above, because that loop walks row
            // indexes up to a size read before any removal.
            List<DynamicObject> dynObjList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion")).collect(Collectors.toList());
            if (!CommonUtils.isNull(dynObjList)) {
                itemEntryColl.removeAll(dynObjList);
            }
        }
        this.getView().updateView("subentryentity");
        // Resets the bill type shadow field after copying, with the same false flag used on load.
        this.setValue("billtypedata", this.getValue(getBillTypeIdKey()), false);

        this.setBillParameters();

    }

    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key=e.getOperateKey();
        AbstractOperate operate=(AbstractOperate) e.getSource();
        switch (key){
            case "deleteentry":
                int entryRowCount = this.getModel().getEntryRowCount("itementry");
                // With rows left, recalculating from row 0's tax price also recomputes totals.
                // With no rows, only the totals are recalculated.
                if(entryRowCount>0){
                    this.getAlgorithm().calByChange("taxprice", 0);
                }else{
                    this.getAlgorithm().calTotalFields();
                }
                if (operate.getOption().containsVariable("item_select")) {
                    Set<Long> itemIdSet = SerializationUtils.fromJsonString(operate.getOption().getVariableValue("item_select"), Set.class);
                    this.setMergePrice(itemIdSet);
                }
                break;
            case "rec_deleteentry":
                BigDecimal sumUsedAmount = this.getAlgorithm().sumRecEntryUsedAmount();
                this.getModel().setValue("sumrecamount", sumUsedAmount);
                this.getAlgorithm().calTotalFields();
                break;
            case "save":
            case "submit":
                this.getView().updateView("modifier");
                this.getView().updateView("modifytime");
                boolean isSuccess=e.getOperationResult().isSuccess();
                // A failed submit puts a SUBMIT status back to DRAFT. Any other status is kept as
                // it is.
                if (!isSuccess && "submit".equals(key)) {
                    String billStatus = this.getModel().getDataEntity().getString("billstatus");
                    this.getModel().setValue("billstatus", SaleOrderStatus.SUBMIT.getValue().equals(billStatus) ? SaleOrderStatus.DRAFT.getValue() : billStatus);
                }
                DynamicObjectCollection subentrycopy=this.getModel().getEntryEntity("plane_entry");//执行计划分录
                DynamicObjectCollection promotion_entry = this.getModel().getEntryEntity("promotion_entry");//促销子单据行合集
                DynamicObjectCollection itementrys = this.getModel().getEntryEntity("itementry");
                int planentptysize = 0;//计算控制 子单据
                int subEntry = 0;//计算控制行单据
                // Counts non-combined item rows and their plan sub-rows, to compare against the
                // plan entry size below.
                for (DynamicObject row : itementrys) {
                	//合并商品不需要算进去
                	String goodsType = DynamicObjectUtils.getStrPkValue(row.getDynamicObject("itemid"),"itemtypeid");
                	if (GoodsTypeEnum.COMBINEGOODS.getValue().equals(goodsType)) { continue; }
                	DynamicObjectCollection planecollect = row.getDynamicObjectCollection("subentryentity");//执行计划分录
                	planentptysize += planecollect.size();
                	subEntry++;
                }
                DynamicObjectCollection planeEntryColl = this.getModel().getEntryEntity("plane_entry");//执行计划分录
                // && binds tighter than ||, so a successful save reloads when the plan entry is
                // empty, or when promotion rows exist and either plan count differs from the
                // number of non-combined item rows. Otherwise it only refreshes the balance table.
                if(isSuccess && (CommonUtils.isNull(subentrycopy) || !CommonUtils.isNull(promotion_entry)
                        && (subEntry != planentptysize || subEntry != planeEntryColl.size()))){//如果执行计划为空,切促销单据行不为空
                    this.getView().invokeOperation("refresh");
                }else if(isSuccess){
                	getRebateAccountAmountInfo("balancechannelid", 0);//刷新余额套表
                }
                if ("submit".equalsIgnoreCase(key)) {
                    // The flag expression is always false inside this submit branch.
                    this.updateViewPlanEntity(new String[]{"kneadtaxamount","substandardamount"}, "unsubmit".equals(key) || "unaudit".equals(key));
                }
                if (isSuccess && "save".equalsIgnoreCase(key)){
                	this.getView().updateView("promotion_entry");

                    if(isShowPresent() && !operate.getOption().containsVariable("ignoreautopromotion")
                            && CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))){
                        // The default save message is suppressed when the promotion present form
                        // opens instead. A pending direct submit in the page cache skips that
                        // form.
                        e.getOperationResult().setShowMessage(false);
                    	autoShowPromotionPresentForm("save");
                    }
                }
                break;
            case "unsubmit":
            case "unaudit":
                isSuccess=e.getOperationResult().isSuccess();
                if(isSuccess){
                    // Here the flag expression is always true, since key is unsubmit or unaudit.
                    this.updateViewPlanEntity(new String[]{"kneadtaxamount","substandardamount"}, "unsubmit".equals(key) || "unaudit".equals(key));
                    this.getView().updateView("recdiscountentry");
                }
                // The balance table refreshes even when unsubmit or unaudit fails.
                getRebateAccountAmountInfo("balancechannelid",0);//刷新余额套表
                break;
            case "refresh":
                getRebateAccountAmountInfo("balancechannelid",0);//刷新余额套表
                this.reLoadPage();
                // Marks the page as refreshed before the delivery-record tab page loads.
                this.getPageCache().put("refresh", "1");
                this.loadDeliveryRecorInnerTbPage();
                break;
            case "first":
            case "last":
            case "next":
            case "previous":
                // Clears the delivery-record tab load marker so the tab loads again for the newly
                // shown bill, then switches back to the first tab page.
                if (!CommonUtils.isNull(this.getPageCache().get("loadtb-deliveryrecordtb"))) {
                    this.getPageCache().remove("loadtb-deliveryrecordtb");
                }
                Tab tab = this.getView().getControl("tabap1");
                tab.activeTab("tabpageap1");
                break;
            case "invetoryquery":
            	this.invetoryQuery();
                break;
            case "viewaccountbalance"://查看账户余额
            	showViewAccountBalance();
	            break;
            case "viewitembalance"://查看商品余额
            	showViewItemBalance();
	            break;
            case "refreshbalance"://刷新余额套表
                // The page cache must hold the row index as a decimal string. A missing or
                // non-numeric value makes parseInt throw NumberFormatException.
                int rowIndex=Integer.parseInt(this.getPageCache().get("operationcolumnap"));
                getRebateAccountAmountInfo("orderchannelid",rowIndex);//刷新余额套表
                break;
			case "bizclose":
			case "bizunclose":
			case "rec_check":	
			case "audit":
			case "entryclose":
			case "entryunclose":
			 	isSuccess = e.getOperationResult().isSuccess();
	             // Audit triggers a refresh whether it succeeds or fails. The other keys in this
	             // group refresh only on success.
	             if (isSuccess || "audit".equals(key)) {
	            	 this.getView().invokeOperation("refresh");
	             }	      	      
				break;
			case "queryavailableqty":// 显示可用量
				boolean isOcbMall = "ocbsoc_saleorder_dp".equals(this.getView().getFormShowParameter().getFormId());
				String parentInvType = null;
				// 获取供货方的库存类型
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				long supplierId = DynamicObjectUtils.getPkValue(dataEntity, "supplierid");
				if (supplierId > 0) {
					DynamicObject supply = BusinessDataServiceHelper.loadSingle(supplierId,
							"ocdbd_channel_authorize");
					parentInvType = DynamicObjectUtils.getString(supply, "parentinvtype");
				}
				// 显示可用库存时判断供货方的parentinvtype，不是1或2不允许查看
				if (isOcbMall && (!"1".equals(parentInvType) && !"2".equals(parentInvType))) {
					this.getView().showMessage(ResManager.loadKDString("供货方不允许查看库存。", "SaleOrderEdit_67", "occ-ocbsoc-formplugin", new Object[0]));

					// Returning here also skips the shared visibility and sum updates at the end
					// of this method.
					return;
				}
				int rowCount = this.getModel().getEntryRowCount("itementry");
				int[] selectRows = new int[rowCount];
				for (int i = 0; i < rowCount; i++) {
					selectRows[i] = i;
				}
				String supplyRelation = this.getStringValue("supplyrelation");
				// Relation "B" reads channel stock, and any other relation reads organization
				// stock, always for every item row.
				if ("B".equals(supplyRelation)) {
					this.showAvailableChannelStock(selectRows);
				} else {
					this.showAvailableOrgStock(selectRows);
				}
				// 根据客户参数设置可用库存的显示值
				if (isOcbMall) {
					long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
					DynamicObject customerParam = CustomerParamsUtil.getCustomerParams(saleOrgId);
					for (int index : selectRows) {
						BigDecimal availableQty = Convert.toBigDecimal(this.getValue("availableqty", index));
						// Only stock type "1" replaces the quantity with the customer-parameter
						// display value. Type "2" keeps the raw number.
						if ("1".equals(parentInvType)) {
							String qtyStr = this.getStockQtyShowValue(customerParam, availableQty);
							this.setValue("availableqty", qtyStr, index);
						}
					}
				}
				this.getView().showSuccessNotification(
						ResManager.loadKDString("显示可用库存完成。", "SaleOrderEdit_64", "occ-ocbsoc-formplugin", new Object[0]));
				break;
            default:
                break;
        }

        // These visibility, enable and sum updates run after every operation key, including ones
        // with no case above.
        this.setFieldsVisible();
        this.setPromotionEntityEnable();//设置促销子单据体已启用字段锁定

        DynamicObjectCollection recEntityColl = getModel().getEntryEntity("recentryentity");
        setRecentryentityEnable(recEntityColl);

        this.setFiledEnableAndVisible();//设置字段是否可录与是否可见 AND 底部状态栏

        this.setItemEntrySumFiled("approveqty");
        this.setItemEntrySumFiled("usedamount");

    }

}
