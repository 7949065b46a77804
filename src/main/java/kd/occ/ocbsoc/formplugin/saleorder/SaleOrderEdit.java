/*
 * Drives the sales order edit form by turning platform events into changes on the bill. Events
 * covered are load, copy, import, field change, toolbar click, F7 lookup, and close and confirm
 * callbacks. Handlers fan out to helpers that fill header defaults, reprice rows, match inventory
 * and split combination items into child rows. They also keep the rebate-use rows and the flat
 * delivery plan copy in step. Most field changes enter through propertyChanged, which is gated by
 * the shared triggerChangeEvent flag and by the promotion-cancel check, and then reach
 * propertyChangedByData. Several flows depend on page-cache keys that one event sets and a later
 * event reads.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceForm;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForOperation;
import kd.occ.ocbase.business.helper.OcocicHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.pagemodel.other.OcdbdReceiptoffset;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.CustomerSalerUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * 销售订单编辑界面插件
 *
 * Edit plugin for the sales order form. It also runs for the change bill ocbsoc_xsaleorder, which
 * the receipt-row logic treats separately. It covers the lifecycle handlers (create, load, bind,
 * copy), operation dispatch and listener registration; it fills header defaults such as bill type,
 * settlement organization, exchange rate and department, builds channel lookup filters, and
 * maintains delivery plan rows under the item entry. It also handles tax price fetching, inventory
 * matching, rebate and balance handling, order quantity checks and the combined-goods row updates;
 * it keeps item rows, rebate-use rows ("recentryentity") and their enabled and required states in
 * step, and it opens the balance and rebate forms.
 *
 * A combination item sits on one itementry row. Its child item rows follow directly below it, and
 * each child's combineparentid holds the parent row's id. Every parent-to-child lookup in this class
 * depends on that layout.
 *
 * @Descriptoin:销售订单开单页面
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    /**
     * Shared logger, written by beforeSetItemValue when a typed item value is not numeric, and by
     * showLog, which records the call stack around promotion-cancel prompts.
     */
    private static Log log = LogFactory.getLog(SaleOrderEdit.class);
    /**
     * 缓存
     * */
    private Map<String, Object> tempCache = new HashMap<>();
    /**
     * Algorithm helper for quantity, amount and total recalculation. It is created lazily by
     * getAlgorithm and bound to this plugin's view, so every caller must go through getAlgorithm
     * rather than read this field, which stays null until the first call.
     */
    private SaleOrderAlgorithmForForm orderAlgo = null;
    /**
     * Separator inside the string returned by getOrderQuantityMsg, which has the form
     * message&suggestedQuantity. checkOrderQuantity splits on it and takes part 0 as the text to
     * show and part 1 as the quantity to write back under strong control.
     */
    private static final String SPLITKEY = "&";
    /**
     * Key of the delivery plan panel. setPlaneEntrypanelVisible shows it, together with the
     * gendeliverplan button, only when supplyrelation is A.
     */
    private static final String PLANE_ENTRYPANEL = "plane_entrypanel";
    /**
     * Page cache key holding "true" while a submit must skip client-side promotion matching.
     * bar_submit sets it before its auto save, the submit branch of beforeDoOperation removes it,
     * and afterDoOperation and the present-selection callback check it before opening the present
     * form.
     */
    private static final String PARAM_ISDIRECTSUBMIT = "isdirectsubmit";
    /**
     * Page cache key put to "true" just before autoSave and the present callback invoke save or
     * submit, and removed right after the invoked operation returns, so it exists only during
     * those programmatic operations.
     */
    private static final String PARAM_HASRIGHT = "hasRight";
    /**
     * Field keys of the flat copy table plane_entry. Position i in this list matches position i in
     * subEntryControl, and editPlanEntity translates a key between the two tables by index. Both
     * lists hold 13 keys in the same order, so a new synchronised field must be added at the same
     * position in both.
     */
    private static final List<String> subEntryControl_copy = Arrays.asList(new String[]{"sub_itemid1",
            "sub_requestdate1", "sub_unitid1", "sub_qty1", "sub_stockorgid1", "sub_warehouseid1", "distributionmodeid1",
            "kneadtaxamount1", "substandardamount1", "subremark1", "sub_saleattrid1", "sub_baseqty1", "sub_assistqty1"});
    /**
     * Field keys of the nested delivery rows (subentryentity), position-aligned with
     * subEntryControl_copy. For example sub_qty at index 3 pairs with sub_qty1 at index 3.
     */
    private static final List<String> subEntryControl = Arrays.asList(new String[]{"sub_itemid", "sub_requestdate",
            "sub_unitid", "sub_qty", "sub_stockorgid", "sub_warehouseid", "distributionmodeid", "kneadtaxamount",
            "substandardamount", "subremark", "sub_saleattrid", "sub_baseqty", "sub_assistqty"});
    /**
     * Maps four itementry fields to the plane_entry fields that mirror them. When one of these
     * item fields changes, editPlanEntity writes the item row's current value into every copy row
     * whose number starts with that item's 1-based row number.
     */
    private static final Map<String, String> entryControl = new HashMap<String, String>() {
        {
            put("itemid", "sub_itemid1");
            put("saleattrid", "sub_saleattrid1");
            put("unit", "sub_unitid1");
            put("approvebaseqty", "sub_baseqty1");
        }
    };
    /**
     * Item fields whose column totals setItemEntrySumField writes into the itementry grid footer.
     * They are recomputed only when some row is a combination item, and the sums then leave out
     * combination parent rows so a parent and its children are not counted twice.
     */
    private static final String[] ITEMENTRYSUMFIELDSTRS = {"promotiondiscount", "recdiscount", "discountamount",
            "taxamount", "tax", "amount", "amount", "standardamount", "beforetaxamount", "localtaxamount", "localtax",
            "localamount", "reqqty", "approveqty", "reqbaseqty", "approvebaseqty", "assistreqqty", "approveassistqty",
            "closerecdiscount", "closetaxamount", "actualtaxamount"};
    /**
     * Rebate-use columns totalled into the recentryentity footer. Rows whose receipt offset type
     * is 3 are subtracted instead of added, the same sign rule calculateSumUnRecAmount uses for
     * sumrecamount.
     */
    private static final String[] RECENTRYSUMFIELDSTRS = {"usedamount", "closeusedamount", "actualusedamount"};

	/**
	 * 是否可以提交
	 * Cleared when the low-price confirmation is shown.
	 */
	private boolean isCanSubmit  = true;

    /**
     * Lazily creates the algorithm helper for this view and returns the same instance on every
     * later call, so all recalculations within one form session share one helper.
     */
    protected SaleOrderAlgorithmForForm getAlgorithm(){
        if(orderAlgo==null){
            orderAlgo=new SaleOrderAlgorithmForForm(this.getView());
        }
        return orderAlgo;
    }

    /**
     * Connects the plugin to the view. F7 lookups of the listed fields arrive in beforeF7Select,
     * toolbar clicks in beforeItemClick, item row clicks in entryRowClick, rebate grid cell clicks
     * in cellClick, and tab switches of tabap1 in tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this,"saleorgid","salechannelid","orderchannelid","salerid","departmentid","entryreceiveaddressid","itemid","unit",
                "assistunitid","settleorgid","entryreceivechannelid","sub_stockorgid","sub_warehouseid","sub_warehouseid1","billtypeid","accounttypeid","receiptoffsetid","taxrateid","sub_stockorgid1","regionid","orderlinetypeid","invoeicetakerid","channelwarehouseid","billtypedata");
        // Each toolbar and grid is fetched and null-checked before a listener is added, so a
        // layout missing one of these controls still registers the others instead of failing.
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
        // The rebate grid listens only for cell clicks. cellClick records the row of a click on
        // the operation column, which the balance commands in afterDoOperation read back from the
        // page cache.
        EntryGrid recEntry=this.getControl("recentryentity");
        if (recEntry!=null) {
            recEntry.addCellClickListener(this);
        }

        // Tab switches of tabap1 reach tabSelected, which loads the embedded delivery record page
        // the first time its tab is opened.
        this.addTabSelectListener(this, new String[]{"tabap1"});

    }

    
    /**
     * Fills defaults on a new bill in a fixed order. saleOrgChanged runs first so the settlement
     * organization, rate table and base currency exist. Then come the exchange rate date, the bill
     * type mirror and the values read from the bill type parameters, and last the request date.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Imported bills skip this block because afterImportData applies its own defaults through
        // setValueByImport, which keeps values already supplied by the import.
        if (!this.isFromImport()) {
            this.saleOrgChanged();
            this.setValue("exratedate", DateUtil.getNowDate());
            // billtypedata mirrors the bill type field. setDefaultValueByBillTypeData reads the
            // mirror, so the copy must happen before that call or the parameters of an empty bill
            // type would be applied.
            this.setValue("billtypedata", this.getValue(getBillTypeIdKey()));
            this.setDefaultValueByBillTypeData();
            this.setValue("requestdate",DateUtil.getNowDate());
        }

    }

    /**
     * Runs after a stored bill is loaded. It resyncs billtypedata with the stored bill type and
     * opens bills whose status is P in edit mode.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The false flag keeps this resync from running the billtypedata change case, which would
        // reset supply relation and line types on a loaded bill.
        this.setValue("billtypedata", this.getValue(getBillTypeIdKey()), false);
        Object billStatus = this.getValue("billstatus");

        if("P".equals(billStatus)){
        	this.getView().setStatus(OperationStatus.EDIT);
		}

    }

    /**
     * Runs after every data bind, for new and loaded bills. A new bill gets its rebate-use rows
     * and their bill amounts. Every bill then gets aligned rebate signs, refreshed balances, a
     * rebuilt delivery copy and fresh field states and footer totals.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        exChangeRateEnable();
        boolean isCreateNew=this.isNewCreate();
        if (isCreateNew) {
        	// Adds one rebate-use row per configured receipt offset before amounts are calculated,
        	// because calculateRecBillAmount can only fill rows that already exist.
        	createRecEntityNewEntryRow();
            DynamicObjectCollection itemEntryColl=this.getModel().getEntryEntity("itementry");
            int size = itemEntryColl.size();
            // Walks every item row once. Rows without an order line type (id 0) are skipped
            // because calculateRecBillAmount groups rows by the line type's money account and has
            // nothing to add for them.
            for(int row=0;row<size;row++){
                long orderLineTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("orderlinetypeid", row));
                if(orderLineTypeId>0){
                    calculateRecBillAmount("orderlinetypeid", row);
                }
            }
        }

        DynamicObjectCollection recentrycoll=this.getModel().getEntryEntity("recentryentity");
        for(DynamicObject rowobj : recentrycoll){
        	// When joinamount and usedamount have opposite signs, joinamount is negated so both
        	// share a sign. For example joinamount 50 with usedamount -50 becomes -50. A zero on
        	// either side leaves the row unchanged, because zero is neither above nor below zero.
        	if (BigDecimal.ZERO.compareTo(rowobj.getBigDecimal("joinamount"))>0 && (BigDecimal.ZERO).compareTo(rowobj.getBigDecimal("usedamount"))<0
        	||  BigDecimal.ZERO.compareTo(rowobj.getBigDecimal("joinamount"))<0 && (BigDecimal.ZERO).compareTo(rowobj.getBigDecimal("usedamount"))>0) {
        		rowobj.set("joinamount", BigDecimal.ZERO.subtract(rowobj.getBigDecimal("joinamount")));
        	}
        	// Stored bills get per-row enable states here. On new bills the states come from
        	// calculateRecBillAmount in the block above, which ends with setRecentryentityEnable.
        	if(!isCreateNew) {
        		setRecentryentityEnable(rowobj.getInt("seq")-1);
        	}
        }
        //设置返利账户影藏域--- start
        Object supplyRelation = getValue("supplyrelation");
        // Writes rebateaccounttype from the supply relation, B for B and A otherwise, before
        // balances are read.
        setRebateAccountType(supplyRelation);
        if(!CommonUtils.isNull(recentrycoll)){
            // The key orderchannelid makes getRebateAccountAmountInfo refresh the balance of every
            // rebate row, not only row 0, and the grid is then redrawn so the balances show.
            getRebateAccountAmountInfo("orderchannelid",0);//余额套表
            this.getView().updateView("recentryentity");
        }
        //设置返利账户影藏域--- end
        setFieldsVisible();
        // Rebuilds plane_entry from the nested delivery rows, so the flat copy matches the bound
        // data before any copy field can be edited.
        this.setSubEntryCopy();//加载后复制

        Object billtypeData = this.getF7Value("billtypedata");
        // If the mirror is still empty after binding, it is filled from billtypeid without firing
        // its change logic.
        if(billtypeData==null){
            Object billtypeId = this.getF7Value("billtypeid");
            this.setValue("billtypedata", billtypeId,false);
        }
        this.triggerChangeEvent=true;
        // The setValue calls above would otherwise mark a freshly loaded bill as modified.
        // Clearing the flag keeps a stored bill reported as unchanged until the user edits it,
        // while a new bill keeps its flag.
        if(!isCreateNew) this.getModel().setDataChanged(false);

        this.setPromotionEntityEnable();//设置促销子单据体已启用字段锁定

        // customerid is required only for supply relation A. The supplyrelation case in
        // propertyChangedByData applies the same rule when the relation changes later.
        this.setMustInput("customerid", "A".equals(this.getValue("supplyrelation")));
        this.setSaleChannelVisible();//设置分销渠道是或不可见以及必录

        this.setFieldEnableAndVisible();
        this.setPlaneEntrypanelVisible();//是否显示执行计划
        this.setOrderLineTypeVisibleBySupplyRelation(this.getValue("supplyrelation"));
        this.setMustInput("billtypedata",true);
        this.setBillTypeEnable();//设置单据类型是否可录

        // The two keys select the two footer groups in setItemEntrySumField. approveqty recomputes
        // the item grid totals and usedamount recomputes the rebate grid totals.
        this.setItemEntrySumField("approveqty");
        this.setItemEntrySumField("usedamount");

        this.setFieldVisibleByAccountUseModel();//根据账户平台参数配置添加字段

        this.setPresubmitVisible();
    }
    
    /**
     * Hides btn_cancelsubmit unless pre-submit is enabled for ocbsoc_saleorder and the open entity
     * is ocbsoc_saleorder itself, so change bills and any other entity never show it.
     */
    private void setPresubmitVisible(){
    	boolean enableSub = SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder");
    	if (!enableSub || !"ocbsoc_saleorder".equals(this.getView().getEntityId())) {
    		this.getView().setVisible(false, "btn_cancelsubmit");
		}
    }

    /**
     * A copied bill keeps its item rows but loses reservations, rebate rows, promotions and
     * discount rows. It then re-derives channels, vehicle, supplier and dates from the current
     * order channel, and rebuilds combination links and prices on each item row.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().deleteEntryData("reserveitementry");//清除预留
        this.getModel().deleteEntryData("recentryentity");//清楚使用返利单据
        this.getModel().deleteEntryData("promotion_entry");//清除促销子单据
        this.getModel().deleteEntryData("recdiscountentry");//清除折让单
        this.setValue("exratedate", DateUtil.getNowDate());//汇率日期
        Object orderChannelPk =this.getF7PKValue("orderchannelid");
        DynamicObject orderchannel= this.getF7Value("orderchannelid");
        long rebateChannelId= DynamicObjectUtils.getPkValue(orderchannel,"rebatechannel");
        long businessChannelId= DynamicObjectUtils.getPkValue(orderchannel,"businesschannel");
        long distributionChannelId= DynamicObjectUtils.getPkValue(orderchannel,"dispatchchannel");
        // Each derived channel falls back to the order channel when the order channel record
        // leaves it empty (id 0). The distribution channel is the exception: it is cleared, and
        // distributionstatus becomes 0 instead of 1.
        this.setValue("rebatechannelid",rebateChannelId>0 ? rebateChannelId:orderChannelPk);//返利渠道
        this.setValue("businesschannelid",businessChannelId>0 ? businessChannelId:orderChannelPk);//业务渠道
        this.setValue("distributionchannelid",distributionChannelId>0 ? distributionChannelId:null);//分销渠道
        this.setValue("distributionstatus",distributionChannelId>0 ? "1":"0");//分销渠道状态
        long orderChannelId= DynamicObjectUtils.getPkValue(orderchannel);
        Object vehicleid = null;
        // The first vehicle the helper returns for the order channel becomes the vehicle.
        // deliveryway is B when one exists and A otherwise, the same rule the vehicleid case in
        // propertyChangedByData applies.
        if(orderChannelId>0){
            List<Long> ids = SaleOrderBusinessHelper.queryVehicle(orderChannelId).get(orderChannelId);
            if(!CollectionUtils.isEmpty(ids)){
                vehicleid = ids.get(0);
            }
        }

        this.setValue("vehicleid",vehicleid);//装车点
        this.setValue("deliveryway",vehicleid!=null?"B":"A");//配送方式

        Object valetOrder = this.getValue("isvaletorder");
        boolean isValetOrder = "1".equals(valetOrder);
        // A valet order (isvaletorder 1) starts its copy without a sale channel.
        if(isValetOrder) this.setValue("salechannelid",null);

        long balanceChannelId=DynamicObjectUtils.getPkValue(orderchannel,"balancechannel");
        // setValueByImport turns a value of 0 into null, but these ternaries already substitute
        // the order channel id. So a channel without its own balance or price channel points both
        // fields at the order channel.
        this.setValueByImport("balancechannelid", balanceChannelId>0 ? balanceChannelId:orderChannelPk);//返利结算渠道
        long priceChannelId=DynamicObjectUtils.getPkValue(orderchannel,"pricechannel");
        this.setValueByImport("pricechannelid", priceChannelId>0 ? priceChannelId:orderChannelPk);//价格渠道
        this.setValue("iscontrolorderqty",DynamicObjectUtils.getBoolean(orderchannel,"iscontrolorderqty"));//控制商城订单量

        //设置默认供货商
        setSupplier();

        // Recomputes the request date from the supplier chosen just above and its lead time, so
        // copying an old bill never keeps an old arrival date.
        this.initDefaultArrivalDate();

        // Deletes rows whose items fail the sale-control check before the row count is read below,
        // so the loop only visits rows that remain.
        this.verifySaleControlItemId();
        
        // size is captured once. Nothing inside the loop adds or removes item rows, so the count
        // stays valid until the promotion rows are removed after the loop.
        int size=this.getModel().getEntryRowCount("itementry");

        DynamicObjectCollection itemEntryColl=this.getModel().getEntryEntity("itementry");
        
        this.setOrderLineTypeBySupplyRelation(this.getValue("supplyrelation"));
        
        // The flags are declared per row, so a row without an order line type gets false for
        // issale/isrebate/isbudget.
        for(int rowindex=0;rowindex<size;rowindex++){
        	// Each row's request date is reset to the header date. The combination links are then
        	// rebuilt with a fresh parent id, and the row is repriced and recalculated from
        	// approveqty.
        	this.setValue("entryrequestdate", this.getDateFieldValue("requestdate"), rowindex);
            this.copyCombineEntry(itemEntryColl,rowindex);
            
            this.fetchTaxPrice("approveqty", rowindex);
            this.getAlgorithm().calByEntryChange("approveqty", rowindex);
            
            DynamicObject itemEntryDynObj = itemEntryColl.get(rowindex);
            // Delivery rows of the source bill are dropped. They come back through inventory
            // matching or are added by the user, and rows already shown in the grid are redrawn
            // after the loop.
            itemEntryDynObj.getDynamicObjectCollection("subentryentity").clear();//复制单据行时，需要清空子单据行
            
            boolean isSale = false;
            boolean isRebate = false;
            boolean isBudget = false;
            DynamicObject orderLineTypeDynObj = itemEntryDynObj.getDynamicObject("orderlinetypeid");
            if(orderLineTypeDynObj != null) {
            	isSale = orderLineTypeDynObj.getBoolean("issale");
            	isRebate = orderLineTypeDynObj.getBoolean("isrebate");
            	isBudget = orderLineTypeDynObj.getBoolean("isbudget");
            }
            
            this.setValue("issale", isSale,rowindex);
            this.setValue("isrebate", isRebate,rowindex);
            this.setValue("isbudget", isBudget,rowindex);
            // iskneadprice is recomputed from the sale-org parameter and the item flag. The item's
            // isspecifykneadprice and kneadprice then replace the values copied from the source
            // row.
            this.setIsKneadPrice(rowindex);
            
            DynamicObject itemobj = itemEntryDynObj.getDynamicObject("itemid");
            if(itemobj!=null){
            	this.setValue("isspecifykneadprice", itemobj.getBoolean("isspecifykneadprice"), rowindex);
            	this.setValue("kneadprice", itemobj.getBigDecimal("kneadprice"), rowindex);
            }
        }
        //删除促销信息行
        if(!CommonUtils.isNull(itemEntryColl)){
            // Promotion item rows are removed only after the loop. Removing them inside it would
            // shift the indexes the loop still uses for later rows.
            List<DynamicObject> dynObjList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion")).collect(Collectors.toList());
            if (!CommonUtils.isNull(dynObjList)) {
                itemEntryColl.removeAll(dynObjList);
            }
        }
        this.getView().updateView("subentryentity");
        // Resyncs the bill type mirror without firing events, then applies the bill type's
        // parameters: business type, trade type, supply relation and account use model.
        this.setValue("billtypedata", this.getValue(getBillTypeIdKey()), false);

        this.setBillParameters();

    }

    
    /**
     * Post-processes each operation by its key. Unless a case returns early, the code after the
     * switch reapplies field visibility, promotion locks, rebate row states and footer totals,
     * because operations such as save, submit and refresh rebind the view and lose those states.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key=e.getOperateKey();
        AbstractOperate operate=(AbstractOperate) e.getSource();
        switch (key){
            // After item rows are deleted, totals are recalculated through a taxprice change on
            // row 0 when rows remain, or directly when the entry is empty. Item ids stored in the
            // option by beforeDoOperation are then repriced on the remaining rows.
            case "deleteentry":
                int entryRowCount = this.getModel().getEntryRowCount("itementry");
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
            // Deleting rebate rows recomputes sumrecamount from the used amounts that remain, then
            // refreshes the header totals.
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
                // A failed submit returns a bill left in SUBMIT status to DRAFT, so the user can
                // keep editing. Any other status is written back unchanged.
                if (!isSuccess && "submit".equals(key)) {
                    String billStatus = this.getModel().getDataEntity().getString("billstatus");
                    this.getModel().setValue("billstatus", SaleOrderStatus.SUBMIT.getValue().equals(billStatus) ? SaleOrderStatus.DRAFT.getValue() : billStatus);
                }
                DynamicObjectCollection subentrycopy=this.getModel().getEntryEntity("plane_entry");//执行计划分录
                DynamicObjectCollection promotion_entry = this.getModel().getEntryEntity("promotion_entry");//促销子单据行合集
                DynamicObjectCollection itementrys = this.getModel().getEntryEntity("itementry");
                // Counts delivery rows and item rows, skipping combination parent rows. Those rows
                // never carry delivery rows, because inventoryMatch clears them and
                // verifyParentEntity refuses to add plan rows for them.
                int planSubRowCount = 0;//计算控制 子单据
                int itemRowCount = 0;//计算控制行单据
                for (DynamicObject row : itementrys) {
                	//合并商品不需要算进去
                	String goodsType = DynamicObjectUtils.getStrPkValue(row.getDynamicObject("itemid"),"itemtypeid");
                	if (GoodsTypeEnum.COMBINEGOODS.getValue().equals(goodsType)) { continue; }
                	DynamicObjectCollection planecollect = row.getDynamicObjectCollection("subentryentity");//执行计划分录
                	planSubRowCount += planecollect.size();
                	itemRowCount++;
                }
                DynamicObjectCollection planeEntryColl = this.getModel().getEntryEntity("plane_entry");//执行计划分录
                // && binds tighter than ||, so the page refreshes when plane_entry is empty, or
                // when promotion rows exist and the delivery counts disagree. With 2 plain rows,
                // one delivery row each and 2 copy rows, there is no refresh. With 3 delivery rows
                // under those 2 rows, the page refreshes.
                if(isSuccess && (CommonUtils.isNull(subentrycopy) || !CommonUtils.isNull(promotion_entry)
                        && (itemRowCount != planSubRowCount || itemRowCount != planeEntryColl.size()))){//如果执行计划为空,切促销单据行不为空
                    this.getView().invokeOperation("refresh");
                }else if(isSuccess){
                	getRebateAccountAmountInfo("balancechannelid", 0);//刷新余额套表
                }
                // Inside this case key is save or submit, so the clear flag evaluates to false and
                // the copy table receives the current knead and standard amounts after a submit.
                if ("submit".equalsIgnoreCase(key)) {
                    this.updateViewPlanEntity(new String[]{"kneadtaxamount","substandardamount"}, "unsubmit".equals(key) || "unaudit".equals(key));
                }
                if (isSuccess && "save".equalsIgnoreCase(key)){
                	this.getView().updateView("promotion_entry");

                    // After a successful save, presents that still need a manual choice open the
                    // present form, unless the caller asked to skip promotion or a direct submit
                    // is pending. The save message is suppressed because the form follows at once.
                    if(isShowPresent() && !operate.getOption().containsVariable("ignoreautopromotion")
                            && CommonUtils.isNull(this.getPageCache().get(PARAM_ISDIRECTSUBMIT))){
                        e.getOperationResult().setShowMessage(false);
                    	autoShowPromotionPresentForm("save");
                    }
                }
                break;
            // A successful unsubmit or unaudit clears the knead and standard amount copies in
            // plane_entry and redraws the discount rows. Balances are refreshed whether or not the
            // operation succeeded.
            case "unsubmit":
            case "unaudit":
                isSuccess=e.getOperationResult().isSuccess();
                if(isSuccess){
                    this.updateViewPlanEntity(new String[]{"kneadtaxamount","substandardamount"}, "unsubmit".equals(key) || "unaudit".equals(key));
                    this.getView().updateView("recdiscountentry");
                }
                getRebateAccountAmountInfo("balancechannelid",0);//刷新余额套表
                break;
            // Refresh reloads the page and sets the refresh flag to 1, which makes
            // loadDeliveryRecordInnerTbPage open the embedded delivery record form again instead
            // of refreshing its old page.
            case "refresh":
                getRebateAccountAmountInfo("balancechannelid",0);//刷新余额套表
                this.reLoadPage();
                this.getPageCache().put("refresh", "1");
                this.loadDeliveryRecordInnerTbPage();
                break;
            case "first":
            case "last":
            case "next":
            case "previous":
                // Moving to another bill drops the cached delivery record page id, so the tab
                // reloads for the new bill. The first tab is then activated.
                if (!CommonUtils.isNull(this.getPageCache().get("loadtb-deliveryrecordtb"))) {
                    this.getPageCache().remove("loadtb-deliveryrecordtb");
                }
                Tab tab = this.getView().getControl("tabap1");
                tab.activeTab("tabpageap1");
                break;
            // Opens the inventory query for the selected item rows, their delivery stock
            // organizations and warehouses, and the header organization and channels.
            case "invetoryquery":
            	this.inventoryQuery();
                break;
            case "viewaccountbalance"://查看账户余额
            	showViewAccountBalance();
	            break;
            case "viewitembalance"://查看商品余额
            	showViewItemBalance();
	            break;
            // Uses the row index cached by cellClick when the rebate grid's operation column was
            // last clicked, so the balance of that row is refreshed.
            case "refreshbalance"://刷新余额套表
                int rowIndex=Integer.parseInt(this.getPageCache().get("operationcolumnap"));
                getRebateAccountAmountInfo("orderchannelid",rowIndex);//刷新余额套表
                break;
			// Status-changing operations reload the bill on success, and audit reloads it even
			// when it fails, so states written on the server show in the form.
			case "bizclose":
			case "bizunclose":
			case "rec_check":	
			case "audit":
			case "entryclose":
			case "entryunclose":
			 	isSuccess = e.getOperationResult().isSuccess();
	             if (isSuccess || "audit".equals(key)) {
	            	 this.getView().invokeOperation("refresh");
	             }	      	      
				break;
			case "queryavailableqty":// 显示可用量
				// On the form ocbsoc_saleorder_dp, the supplier's parentinvtype must be 1 or 2
				// before stock can be shown. Otherwise a message appears and the handler returns
				// before the shared post-processing below.
				boolean isOcbMall = "ocbsoc_saleorder_dp".equals(this.getView().getFormShowParameter().getFormId());
				String parentInvType = null;
				// 获取供货方的库存类型
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				long supplierId = DynamicObjectUtils.getPkValue(dataEntity, "supplierid");
				if (supplierId > 0) {
					DynamicObject supplierDynObj = BusinessDataServiceHelper.loadSingle(supplierId,
							"ocdbd_channel_authorize");
					parentInvType = DynamicObjectUtils.getString(supplierDynObj, "parentinvtype");
				}
				// 显示可用库存时判断供货方的parentinvtype，不是1或2不允许查看
				if (isOcbMall && (!"1".equals(parentInvType) && !"2".equals(parentInvType))) {
					this.getView().showMessage(ResManager.loadKDString("供货方不允许查看库存。", "SaleOrderEdit_67", "occ-ocbsoc-formplugin", new Object[0]));

					return;
				}
				// Every item row is queried, not only the selected ones, because selectRows is
				// filled with 0 to rowCount-1.
				int rowCount = this.getModel().getEntryRowCount("itementry");
				int[] selectRows = new int[rowCount];
				for (int i = 0; i < rowCount; i++) {
					selectRows[i] = i;
				}
				String supplyRelation = this.getStringValue("supplyrelation");
				// Supply relation B reads channel stock for the sale channel. Any other relation
				// reads organization stock for the sale organization.
				if ("B".equals(supplyRelation)) {
					this.showAvailableChannelStock(selectRows);
				} else {
					this.showAvailableOrgStock(selectRows);
				}
				// 根据客户参数设置可用库存的显示值
				if (isOcbMall) {
					// With parentinvtype 1, each row's number is replaced by the display text
					// chosen from the customer parameters. For example, a quantity above enoughqty
					// with enoughshowtype 1 shows enoughshowvalue instead of the number.
					long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
					DynamicObject customerParam = CustomerParamsUtil.getCustomerParams(saleOrgId);
					for (int index : selectRows) {
						BigDecimal availableQty = Convert.toBigDecimal(this.getValue("availableqty", index));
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

        // Shared tail for every operation that reaches it, including keys the switch does not
        // list.
        this.setFieldsVisible();
        this.setPromotionEntityEnable();//设置促销子单据体已启用字段锁定

        DynamicObjectCollection recEntityColl = getModel().getEntryEntity("recentryentity");
        setRecentryentityEnable(recEntityColl);

        this.setFieldEnableAndVisible();//设置字段是否可录与是否可见 AND 底部状态栏

        this.setItemEntrySumField("approveqty");
        this.setItemEntrySumField("usedamount");

    }

    /**
     * Prepares operations before they run. While isCanSubmit is false, every operation is
     * cancelled. Otherwise it adds options for save and submit and records the items of rows about
     * to be deleted.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        // isCanSubmit is cleared by showCancelmatchPromotionConfirm and by the low-price
        // confirmation in verifyTaxPrice. While it is false, each operation handled here is
        // cancelled.
        if (!this.isCanSubmit) {
            e.setCancel(true);
        } else {
            switch (key) {
                // Save fills a missing supplier and tells the back end, through
                // autosaveorderpaystatus, whether both promotion and auto promotion are on for the
                // sale organization.
                case "save":
                    setSupplier();
                    // 单据上携带当前配置信息字段：是否递交后自动执行促销
                    operate.getOption().setVariableValue("autosaveorderpaystatus", String.valueOf(isAutoPromotion()));
                    break;
                case "submit":
                    // When no promotion rows exist and this is not a direct submit, promotions are
                    // matched on the client first and shown before the submit continues.
                    DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
                    // 促销分录为空且不是直接提交时，先执行促销
                    if (CommonUtils.isNull(promotionEntryColl) && CommonUtils.isNull(getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
                        SaleOrderMatchPromotionForOperation matchPromotion = new SaleOrderMatchPromotionForOperation(getModel().getDataEntity(true));
                        matchPromotion.matchPromotion();
                        getView().updateView("promotion_entry");
                    }
                    // 提交时设置直接提交缓存为空
                    if (!CommonUtils.isNull(getPageCache().get(PARAM_ISDIRECTSUBMIT))) {
                        getPageCache().remove(PARAM_ISDIRECTSUBMIT);
                    }
                    // 判断是否需要选择赠品
                    if (isShowPresent()){
                        e.setCancel(true);
                        autoShowPromotionPresentForm("submit");
                    }
                    // 递交后执行促销参数传递
                    operate.getOption().setVariableValue("autosaveorderpaystatus", String.valueOf(isAutoPromotion()));
                    // 往后端传递参数，跳过后端的自动促销
                    operate.getOption().setVariableValue("ignoreautopromotion", String.valueOf(true));
                    setSupplier();
                    break;
                // Before rows are deleted, the item ids of the selected rows are stored as JSON in
                // the operation option. The set stays empty unless merged pricing is on.
                // afterDoOperation reads the ids to reprice remaining rows of the same items.
                case "deleteentry":
                    int[] selectRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
                    if (!CommonUtils.isNull(selectRows)) {
                        Set<Long> itemIdSet = getMergeItemIdSet(selectRows);
                        if (!CommonUtils.isNull(itemIdSet)) {
                            operate.getOption().setVariableValue("item_select", SerializationUtils.toJsonString(itemIdSet));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills defaults for new rows. Delivery rows get item, units, open quantity and stock data
     * from the focused item row, and item rows get receive, invoice and pay channels, the request
     * date and an order line type.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // The current item row is read before setSubEntryCopy, which moves the current row while
        // it writes copy indexes, and is restored afterward so the user stays on the same row.
        int oldFocusRow = getModel().getEntryCurrentRowIndex("itementry");
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        switch (entryName) {
            case "subentryentity":
                // 设置组合子件明细新行的信息
                setNewSubRowInfo(rowDataEntities);
                setSubEntryCopy();
                getModel().setEntryCurrentRowIndex("itementry", oldFocusRow);
                break;
            case "itementry":
                DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
                // 商品明细
                long receiveChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "orderchannel");
                Object orderChannelId = getF7PKValue("orderchannelid");
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    // Each new item row gets the order channel's orderchannel as receive channel
                    // when set, else the order channel itself. The balance channel becomes the
                    // invoice channel and the channel's paychannel the pay channel.
                    int rowIndex = rowDataEntity.getRowIndex();
                    // 设置收货渠道
                    this.setValue("entryreceivechannelid", (receiveChannelId > 0 ? receiveChannelId : orderChannelId), rowIndex);
                    // 设置开票渠道为结算渠道
                    this.setValue("invoicechannelid", DynamicObjectUtils.getPkValue(getF7Value("balancechannelid")), rowIndex);
                    // 设置支付渠道
                    this.setValue("paychannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "paychannel"), rowIndex);
                    // 设置交货日期
                    this.setValue("entryrequestdate", getDateFieldValue("requestdate"), rowIndex);
                    // 订单行类型，有单据上的子供关系决定，如果非子供关系默认获取默认行类型，子供关系设置子供行类型
                    if ("B".equals(getValue("supplyrelation"))) {// 子供整单，设置为子供关系行类型
                        // Supply relation B always uses this fixed order line type id, the same id
                        // setItemEntityFieldInfo and setOrderLineTypeBySupplyRelation use. Other
                        // relations take the default computed from the whole bill.
                        this.setValue("orderlinetypeid", 1275450144497713152L, rowIndex);
                    } else {
                        this.setValue("orderlinetypeid", getDefaultOrderlinetypeId(), rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * 删除商品/收款明细行前校验
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp prop = e.getEntryProp();
        // Item row deletions: a manual delete (autodeleterow false, set by deleterow2) is refused
        // while promotions are applied, and the cancel-promotion confirmation is shown instead.
        // The flag is set to true first, so a delete that follows the confirmation is not
        // intercepted again.
        if ("itementry".equals(prop.getName())) {
            boolean autoDeleteRow = getBooleanValue("autodeleterow");
            // 判断当前是普通删除还是手动提供的删除
            if (!autoDeleteRow) {
                Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
                // 促销更新时间不为空时，取消删除并提示撤销促销
                if (promotionUpdateTime != null) {
                    setValue("autodeleterow", true);
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                    return;
                }
            }
            // Stops at the first selected row that is either a combination child (combineparentid
            // above 0) or a combination parent. A child cannot be deleted on its own. A parent
            // cancels the platform delete, and removeCombineEntry then deletes the parent and its
            // children itself.
            int[] rowIndexs = e.getRowIndexs();
            boolean isCancel = false;
            boolean isContainSubComb = false;
            for (int rowIndex : rowIndexs) {
                Object obj = this.getValue("combineparentid", rowIndex);
                // combineparentid is read as a boxed long, and null counts as no parent.
                long combineParentId = obj != null ? (long) obj : 0L;
                if (combineParentId > 0L) {
                    isContainSubComb = true;
                    break;
                }
                DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);
                if (isCombEntry(itemDynObj)) {
                    isCancel = true;
                    break;
                }
            }
            e.setCancel(isCancel || isContainSubComb);
            if (isContainSubComb) {
                getView().showMessage(ResManager.loadKDString("请选择组合商品中的父件商品行进行删行操作。", "SaleOrderEdit_22", "occ-ocbsoc-formplugin"));
                return;
            }
            if (isCancel) {
                removeCombineEntry(rowIndexs, true);
                setSubEntryCopy();
            }
        } else if ("recentryentity".equals(prop.getName())) {
            int[] rowIndexs = e.getRowIndexs();
            for (int rowIndex : rowIndexs) {
                DynamicObject offsetDynObj = getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
                if ("2".equals(DynamicObjectUtils.getString(offsetDynObj, "type"))) {
                    e.setCancel(true);
                    // 收款抵扣类型为预付款的分录行不支持删除
                    getView().showMessage(ResManager.loadKDString("不能删除收款抵扣类型为预付款的分录行。", "SaleOrderEdit_25", "occ-ocbsoc-formplugin"));
                }
            }
        }
    }

    /**
     * Keeps the delivery copy and rebate amounts in step after rows disappear. Index -1 makes
     * calculateRecBillAmount skip its per-row present check and only rebuild the bill amounts.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "plane_entry":
                setSubEntryCopy(); // 更新一份拷贝到非单据体字段
                break;
            case "itementry":
                // 先更新一份拷贝到非单据体字段
                setSubEntryCopy();
                calculateRecBillAmount("taxprice", -1);
                break;
            case "recentryentity":
                calculateRecBillAmount("taxprice", -1);
                break;
            default:
                break;
        }
    }

    /*
     * 商品明细行被点击时触发
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
    }

    /**
     * Remembers, in the page cache, the row of the last click on the rebate grid's operation
     * column. viewaccountbalance, viewitembalance and refreshbalance read it back.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        int index = evt.getRow();
        String key = evt.getFieldKey();
        if ("operationcolumnap".equals(key)) {
            getPageCache().put("operationcolumnap", String.valueOf(index));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    /*
     * 拦截操作
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // Intercepts toolbar buttons before their operations run. Calling e.setCancel(true) stops
        // the platform action for that click.
        String itemKey = e.getItemKey();
        switch (itemKey) {
            // Marks the next item row deletion as manual, so beforeDeleteRow checks for applied
            // promotions before allowing it.
            case "deleterow2":
                // 商品明细删行
                // 修改当前手动提供的删行方式。
                this.setValue("autodeleterow", false);
                break;
            // New item rows are refused once promotions have been applied (promotionupatetime
            // set). The cancel-promotion confirmation is shown instead.
            case "addrow2":
                // 商品明细新增行 如果已生成促销不能增加明细行
                if (getDateFieldValue("promotionupatetime") != null) {
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                }
                break;
            case "plan_addrow":
                // 交货计划新增行
                if (!verifyParentEntity()) {
                    e.setCancel(true);
                }
                break;
            case "gendeliverplan":
                if (verifyParentEntity()) {
                    autoGendeliverplan();
                } else {
                    e.setCancel(true);
                }
                break;
            // New bills, and bills whose sale organization has promotion and auto promotion on,
            // are saved first with auto promotion allowed. A failed save cancels the submit. The
            // direct-submit flag stops beforeDoOperation from matching promotions a second time.
            case "bar_submit":
                if (isNewCreate() || isAutoPromotion()) {
                    // 标记为直接提交，提交时不再重复匹配促销
                    getPageCache().put(PARAM_ISDIRECTSUBMIT, String.valueOf(Boolean.TRUE));
                    OperationResult operationResult = autoSave(true);
                    if (!operationResult.isSuccess()) {
                        e.setCancel(true);
                    }
                }
                break;
            case "plan_addrow_e":
                // 交货计划新增行（子件）
                if (!verifyParentEntity()) {
                    e.setCancel(true);
                } else {
                    // 选择一行商品明细行
                    int[] selectMaterialRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
                    // Adding a plan row for a child needs exactly one selected item row.
                    // verifyParentEntity already rejects an empty selection, and more than one
                    // selected row is refused here.
                    if (selectMaterialRows != null && selectMaterialRows.length > 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择一行商品明细。", "SaleOrderEdit_26", "occ-ocbsoc-formplugin"));
                        e.setCancel(true);
                    }
                }
                break;
            case "plan_deleterow_e":
                // 交货计划删除行（子件）
                int[] selectCopyRows = ((EntryGrid) this.getControl("plane_entry")).getSelectRows();
                if (selectCopyRows != null && selectCopyRows.length > 0) {
                    deleteSubEntryCopy(selectCopyRows);// 删除拷贝的缓存
                }
                break;
            // Promotion matching needs a saved bill (id above 0). A first run starts the
            // background task. A repeat asks for confirmation, and a Yes in confirmCallBack
            // cancels the old promotion before starting the task again.
            case "bar_promotion":
                long orderId = getModel().getDataEntity().getLong("id");
                if (orderId > 0) {
                    Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
                    if (promotionUpdateTime == null) {
                        matchPromotionTask();
                    } else {
                        // 已执行过促销，确认是否重新执行
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
                        getView().showConfirm(ResManager.loadKDString("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算，"
                                + " 请确认是否继续？", "SaleOrderEdit_27", "occ-ocbsoc-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                        e.setCancel(true);
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前单据未保存，无法执行促销，请先保存单据。", "SaleOrderEdit_28", "occ-ocbsoc-formplugin"));
                    e.setCancel(true);
                }
                break;
            // Cancelling promotions is only possible after a promotion run. Without
            // promotionupatetime, the click is cancelled with a notice.
            case "bar_cancelpromotion":
                Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
                if (promotionUpdateTime == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("订单未执行任何促销， 无法撤消促销。", "SaleOrderEdit_29", "occ-ocbsoc-formplugin"));
                    e.setCancel(true);
                } else {
                    cancelMatchPromotion();
                }
                break;
            case "additemsupplement":
                // 单头商品补充说明，如果促销时间不为空也不能执行
                if (getDateFieldValue("promotionupatetime") != null) {
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                } else {
                    showItemSupplementForm();
                }
                break;
            // The rebate account form needs a saved bill, because it is opened with the bill id.
            case "rebateaccountuse":
                // 使用资金池抵扣
                if (isNewCreate()) {
                    getView().showTipNotification(ResManager.loadKDString("当前单据未保存，无法使用资金池抵扣，请先保存单据。", "SaleOrderEdit_65", "occ-ocbsoc-formplugin"));
                    e.setCancel(true);
                } else {
                    showRebateAccountUseForm();
                }
                break;
            case "bar_entryunclose":
            case "bar_entryclose":
                // For entry close and unclose, the entry ids of the selected rows are checked for
                // combination children. If any are found, the click is cancelled and a
                // confirmation appears, and a Yes in confirmCallBack invokes the operation.
                // Without children, the operation runs directly.
                int[] selectRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
                if (!CommonUtils.isNull(selectRows)) {
                    List<Long> entryIdList = new ArrayList<>(selectRows.length);
                    for (int rowIndex : selectRows) {
                        DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
                        entryIdList.add(entryDynObj.getLong("id"));
                    }
                    List<Long> subEntryIdList = SaleOrderBusinessHelper.getCombineSubEntryIdList(getModel().getDataEntity(true),    entryIdList);
                    if (!subEntryIdList.isEmpty()) {
                        if ("bar_entryunclose".equals(itemKey)) {
                            e.setCancel(true);
                            // 反关闭组合商品将同时反关闭所有的子件行，请确认！
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("entryunclose", this);
                            getView().showConfirm(ResManager.loadKDString("反关闭组合商品将同时反关闭所有的子件行，请确认！", "SaleOrderEdit_62", "occ-ocbsoc-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        } else {
                            e.setCancel(true);
                            // 关闭组合商品将同时关闭所有的子件行，请确认！
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("entryclose", this);
                            getView().showConfirm(ResManager.loadKDString("关闭组合商品将同时关闭所有的子件行，请确认！", "SaleOrderEdit_63", "occ-ocbsoc-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
        super.beforeSetItemValue(e);
        // A typed item value matches an item by number, and also by id when the text converts to a
        // number. For example 1001 matches number 1001 or id 1001. Non-numeric text logs the
        // NumberFormatException and matches by number only. The sale-control filters are added on
        // top.
        if ("itemid".equals(e.getProperty().getName())) {
            ItemSaleControlVO saleControlVO = getItemSaleControlVO();
            QFilter initFilter = new QFilter("number", "=", e.getValue());
            try {
                long id = Convert.toLong((Object) e.getValue());
                initFilter.or(new QFilter("id", "=", id));
            } catch (NumberFormatException ex) {
                log.info("beforeSetItemValue:" + ex);
            }
            e.getQFilters().addAll(F7Utils.getItemF7Filter(saleControlVO, 50, initFilter));
        }
    }

	/**
	 * F7弹出框事件
	 * 
	 * @param e
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Adds filters to, or cancels, the F7 lookup of each registered field. A cancel stops the
		// lookup window from opening.
		String key = e.getProperty().getName();
		int rowIndex = e.getRow();
		switch (key) {
			case "saleorgid": // 销售组织
				// 获取所有子组织
				e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
				break;
			case "orderchannelid": // 订货渠道
				setOrderChannelIdF7Select(e);
				break;
			case "salerid": // 销售员
				setSalerIdF7Select(e);
				break;
			case "departmentid": // 部门
				setDepartmentIdF7Select(e);
				break;
			case "regionid": // 区域
				setRegionIdF7Select(e);
				break;
			case "itemid": // 行物料
				setItemIdEntryF7Select(e);
				break;
			case "unit": // 基本单位
				setUnitIdEntryF7Select(e, rowIndex);
				break;
			case "assistunitid": // 辅助单位
				setAssistUnitIdEntryF7Select(e, rowIndex);
				break;
			case "settleorgid": // 结算组织
				if (!verifySaleOrg()) {
					e.setCancel(true);
				}
				e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
				break;
			case "sub_stockorgid1":
				// The stock organization of a copy row is single-select and limited to the
				// organizations the helper returns for the sale organization. Without a sale
				// organization, the filter id = 0 matches nothing.
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				listShowParameter.setMultiSelect(false);// 表体调拨申请单源头库存组织支持单选
				long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
				if (saleOrgId > 0) {
					List<Long> orgIdList = OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
					F7Utils.addF7Filter(e, new QFilter("id", "in", orgIdList));
				} else {
					F7Utils.addF7Filter(e, new QFilter("id", "=", 0));
				}
				break;
			case "sub_warehouseid":
			case "sub_warehouseid1":
				setWarehouseIdEntryF7Select(e, key, rowIndex);
				break;
			// The receive channel can only be chosen after the order channel. The allowed set
			// comes from getReceiveChannelFilter.
			case "entryreceivechannelid": // 收货渠道
				DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
				if (orderChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择订货渠道。",
							"SaleOrderEdit_4", "occ-ocbsoc-formplugin", new Object[]{}));
					return;
				} else {
					F7Utils.addF7Filter(e, this.getReceiveChannelFilter(orderChannelDynObj));
				}
				break;
			// Receive addresses are limited to the row's receive channel, which must be chosen
			// first.
			case "entryreceiveaddressid": // 收货地址
				DynamicObject receiveChannelDynObj = this.getEntryF7Value("itementry",
						"entryreceivechannelid", e.getRow());
				if (receiveChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择收货渠道。",
							"SaleOrderEdit_5", "occ-ocbsoc-formplugin", new Object[]{}));
					return;
				} else {
					F7Utils.addF7Filter(e, new QFilter("orderchannel", "=", receiveChannelDynObj.getPkValue()));
				}
				break;
			case "billtypeid": // 订单类型
				setBillTypeIdF7Select(e);
				break;
			case "accounttypeid": // 结算方式
				F7Utils.addF7Filter(e, new QFilter("accounttype", "in", new String[]{"A", "B"}));
				break;
			case "receiptoffsetid": // 抵扣类型
				setReceiptOffsetIdEntryF7Select(e);
				break;
			case "taxrateid":// 表头+表体 税率
				setTaxRateIdEntryF7Select(e);
				break;
			case "orderlinetypeid":// 表头+表体 订单行类型
				setOrderLineTypeIdEntryF7Select(e);
				break;
			// Invoice takers are users linked as business partners to the order or balance
			// channel, with audited and enabled links. Zero ids are removed so an empty channel
			// matches nothing. For example, order channel 5 without a balance channel gives the
			// set {5}.
			case "invoeicetakerid": // 发票收件人
				e.getFormShowParameter().setCustomParam("externalUserType", "all");
				e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
				// 订货渠道业务伙伴控制
				long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
				long balanceChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
				// The set holds at most two ids. If both channels are the same, it holds one id.
				Set<Long> idSet = new HashSet<>(2);
				idSet.add(orderChannelId);
				idSet.add(balanceChannelId);
				idSet.remove(0L);
				QFilter filter = new QFilter("orderchannelid", "in", idSet);
				filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
				filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
				DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_bizpartneruser", "user",
						filter.toArray());
				Set<Long> userIdSet = dynColl.stream().map(o -> o.getLong("user")).collect(Collectors.toSet());
				F7Utils.addF7Filter(e, new QFilter("id", "in", userIdSet));
				break;
			// Channel warehouses must belong to the row's receive channel. With ERP bill type
			// 100002, they must also have an ERP stock organization and warehouse.
			case "channelwarehouseid":// 渠道仓库
				F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=",
						DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", e.getRow()))));
				if (100002L == DynamicObjectUtils
						.getPkValue(this.getF7Value(this.getBillTypeIdKey()))) {
					QFilter erpWarehouseFilter = new QFilter("erpstockorgid", ">", 0);
					erpWarehouseFilter.and(new QFilter("erpwarehouseid", ">", 0));
					F7Utils.addF7Filter(e, erpWarehouseFilter);
				}
				break;
			case "billtypedata": // 单据数据类型
				this.setBillTypeDataF7Select(e);
				break;
			default:
				break;
		}

	}


	/**
	 * Handles the answers to confirmations this plugin shows, dispatched by callback id. Each case
	 * checks for Yes itself where that matters.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		switch (key) {
			case "gendeliverplan": // 生成交货计划
				if (e.getResult() == MessageBoxResult.Yes){
					this.createDeliverPlanEntry();
				}
				break;
			case "matchPromotion": // 匹配促销活动确认框回调
				if (e.getResult() == MessageBoxResult.Yes) {
					this.cancelMatchPromotion();
					this.matchPromotionTask();
				}
				break;
			case "cancelmatchPromotion":// 清空促销活动确认框回调
				this.confirmCancelMatchPromotion(e);
				break;
			// customValue is key_rowIndex_oldValue_newValue, built by verifyTaxPrice, with "null"
			// standing for a null value. Yes applies the new value with change events. No restores
			// the old value without them; for example taxprice_2_10_8 answered No puts 10 back on
			// row 2 silently.
			case "taxprice":
				boolean isYes = e.getResult() == MessageBoxResult.Yes;
				// 获取回调类型，并取出对应的值
				String customValue = e.getCustomVaule();
				if (StringUtils.isNotEmpty(customValue)) {
					String[] strs = customValue.split("_");
					String keyStr = strs[0];
					String rowIndex = strs[1];
					String oldValue = "null".equals(strs[2]) ? null : strs[2];
					String newValue = "null".equals(strs[3]) ? null : strs[3];
					// 取出原值或者新值,并引起字段改变时间
					String value = isYes ? newValue : oldValue;
					// 获得修改行所在行号
					int editRowIndex = Integer.parseInt(rowIndex);
					setValue(keyStr, StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
				}
				// 重置自动编辑标识
				this.setValue("autoedititementry", false);
				break;
			case "entryunclose": // 逐行取消关闭
				if (e.getResult() == MessageBoxResult.Yes) {
					this.getView().invokeOperation("entryunclose");
				}
				break;
			case "entryclose": // 逐行关闭
				if (e.getResult() == MessageBoxResult.Yes) {
					this.getView().invokeOperation("entryclose");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Entry point for every field change. Nothing happens while triggerChangeEvent is false, and
	 * only the first entry of the change set is used.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = getRowIndex(e);

		// If promotions are applied and the field affects them, the confirmation is shown and the
		// value is reverted without events. The confirm callback later applies the new value or
		// keeps the old one.
		if (cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
			setValue(key, oldValue, rowIndex, false);
			return;
		}
		// 属性更改处理
		this.propertyChangedByData(e, key, rowIndex, oldValue, newValue);
	}


	/**
	 * The delivery record tab loads its embedded form once, tracked by the loadtb- cache key. The
	 * reserve tab only redraws its entry.
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		if ("deliveryrecordtb".equalsIgnoreCase(key)) {
			if (this.isLoaded(key)) {
				return;
			}
			loadDeliveryRecordInnerTbPage();
		} else if("tabpageap".equalsIgnoreCase(key)){  // 保留库存
			this.getView().updateView("reserveitementry");
		}
	}

	/**
	 * Receives data from forms this plugin opened, dispatched by the action id given to each
	 * CloseCallBack.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
			// Close of the multi-select item lookup. Only the first selected id is checked against
			// applied promotions. Then all selected ids are placed from the current row down,
			// inserting new rows (isEditRow false).
			case "item_select": { // 行物料
				ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
				if (!CollectionUtils.isEmpty(selectRowColl)) {
					List<Long> itemIdList = selectRowColl.stream()
							.map(obj -> Long.parseLong(obj.getPrimaryKeyValue().toString()))
							.collect(Collectors.toList());
					// 当前选中行，获取选中行号
					int currentRowIndex = this.getModel().getEntryCurrentRowIndex("itementry");
					Object oldValue = getValue( "itemid", currentRowIndex);
					Object newValue = selectRowColl.get(0).getPrimaryKeyValue();
					if (cancelMatchPromotion(  "itemid", oldValue, newValue, currentRowIndex)) {
						setValue( "itemid", oldValue, currentRowIndex, false);
						break;
					}

					combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), currentRowIndex, false);
				}
				break;
			}
			// Close of the present form opened for save, submit or a promotion run. Promotion item
			// rows are deleted when presents came back. Chosen presents are then marked and added
			// as rows, and unchosen ones removed. Save and submit are rerun with promotion
			// skipped.
			case "save":
			case "submit":
			case "present_select": {
				JSONArray jsonArray = (JSONArray) e.getReturnData();

				DynamicObjectCollection promotionEntryColl = this.getModel()
						.getEntryEntity("promotion_entry");
				DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("itementry");
				// Promotion item rows are deleted only when the form returned a selection, so
				// closing it without choosing keeps existing present rows.
				if (!CommonUtils.isNull(itemEntryColl)&&!CollectionUtils.isEmpty(jsonArray)) {
					List<Integer> itemEntryRowIndexList = itemEntryColl.stream()
							.filter(obj -> obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq") - 1)
							.collect(Collectors.toList());
					if (!CommonUtils.isNull(itemEntryRowIndexList)) {
						this.getModel().deleteEntryRows("itementry",
								itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
					}
				}

				// 没有选择赠品活动
				if (CollectionUtils.isEmpty(jsonArray) && !"present_select".equals(actionId)) {
					// 勾选了赠品，但是赠品活动没有选，则默认取消赠品（不重新选择）
					if ("save".equals(actionId)) {
						// 保存后选中赠品改为未处理
						List<DynamicObject> presentDynObjList = promotionEntryColl.stream()
								.filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent"))
								.collect(Collectors.toList());
						// After a save with no present chosen, manual-choice presents go back to
						// processstatus 0, so the present form can open again on the next save.
						for (DynamicObject dynObj : presentDynObjList) {
							dynObj.set("processstatus", "0");
						}
					} else {
						// For submit or a promotion run without a selection, the unchosen presents
						// are deleted outright. Submit also marks the next submit as direct, so
						// matching is not repeated.
						deletePromotionPresentEntry(promotionEntryColl, new HashSet<>(0));
					}
					if ("submit".equals(actionId)) {
						getPageCache().put(PARAM_ISDIRECTSUBMIT, String.valueOf(Boolean.TRUE));
					}
				} else {
					// 选择赠品
					Set<Long> selectPromEntryIdSet = setSelectPresentPromotionEntry(jsonArray, promotionEntryColl);
					// 创建或者更新赠品明细行
					createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
					// 删除赠品源头行及赠品明细行未被选中的赠品行
					deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
				}

				// autodeleterow is set true so later deletes skip the manual-delete promotion
				// check. Discounts, locks and join flags are then recomputed from the new
				// promotion rows.
				this.getView().updateView("promotion_entry");
				// 自动删除无效行
				this.setValue("autodeleterow", true);
				// 计算促销活动优惠金额和优惠
				this.calculatePromotionDiscount();
				this.setPromotionEntityEnable();
				this.setIsJoinPromotionByPromotionEntry();
				// 触发保存时回调该方法，因选择赠品后没有重新重新匹配赠品活动，因此再执行保存/提交操作
				if (!CommonUtils.isNull(itemEntryColl)&& "save".equals(actionId) || "submit".equals(actionId)) {
					this.getView().getPageCache().put(PARAM_HASRIGHT, "true");
					OperateOption paramOperateOption = OperateOption.create();
					paramOperateOption.setVariableValue("ignoreautopromotion", "true");
					paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
					this.getView().invokeOperation(actionId, paramOperateOption);
					this.getView().getPageCache().remove(PARAM_HASRIGHT);
				}
				break;
			}
			case "taskcloseback": {
				this.taskCallBack(e.getReturnData());
				break;
			}
			// Each returned supplement record becomes a new item row carrying item, material,
			// unit, auxiliary property, available quantity as approved quantity, and line type.
			// Each setValue fires the usual change logic.
			case "itemsupplement_select": // 携带补货单引入返回值
				DynamicObjectCollection dynObjColl = (DynamicObjectCollection) e.getReturnData();
				if (!CommonUtils.isNull(dynObjColl)) {
					int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", dynObjColl.size());
					int index = 0;
					for (DynamicObject dynObj : dynObjColl) {
						int rowIndex = addRowIndexs[index];
						this.setValue("itemid", dynObj.getLong("item"), rowIndex);
						this.setValue("materialid", dynObj.getLong("material"), rowIndex);
						this.setValue("unit", dynObj.getLong("unitid"), rowIndex);
						this.setValue("auxptyid", dynObj.getLong("auxpty"), rowIndex);
						this.setValue("approveqty", dynObj.getBigDecimal("availableqty"), rowIndex);
						this.setValue("orderlinetypeid", dynObj.getLong("orderlinetypeid"), rowIndex);
						index = index + 1;
					}
				}
				break;
			// Rebate account use returns a whole bill, and only its recentryentity rows are
			// applied here.
			case "rebateaccountuse": // 由返利账户一键引入创建的返回值
				if (e.getReturnData() instanceof DynamicObject) {
					DynamicObject billDynObj = (DynamicObject) e.getReturnData();
					DynamicObjectCollection addEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
					if (!CommonUtils.isNull(addEntryColl)) {
						this.createRecEntryByRebateAccountUse(addEntryColl);
					}
				}
				break;
			default:
				break;
		}
	}


	/**
	 * 通过返利账户一键引用创建收款明细行
	 * 
	 * @param addEntryColl
	 */
	private void createRecEntryByRebateAccountUse(DynamicObjectCollection addEntryColl) {
		// Replaces registered rebate rows, meaning offset type 1 on accounts that do not support
		// items, with the rows returned by the rebate account form. Offset, share flags and seq
		// are set on each new row.
		List<DynamicObject> addRecEntryList = DynamicObjectUtils.convertDynamicObjList(addEntryColl);
		DynamicObjectCollection recEntryColl = this.getModel()
				.getEntryEntity("recentryentity");
		// The registered rows collected here are the ones deleted at the end, after the new rows
		// exist.
		List<DynamicObject> recEntryList = recEntryColl.stream().filter(obj -> ("1"
				.equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))
				&& !DynamicObjectUtils.getBoolean(obj.getDynamicObject("accounttypeid"), "issupportitem")))
				.collect(Collectors.toList());
		boolean isChangeBill = "ocbsoc_xsaleorder"
				.equals(this.getModel().getDataEntity().getDataEntityType().getName());
		// 变更单：有源头行的登记明细行按资金池更新使用金额
		if (isChangeBill) {
			// On a change bill, rows from the source bill stay and take the returned amount of the
			// same cash pool. Matched or zero-amount returned rows are not added. For example, a
			// source row on pool 7 with returned pools 7 and 8 keeps the source row, takes pool
			// 7's amount, and adds pool 8.
			Set<Long> cashPoolIdSet = new HashSet<>(addEntryColl.size());
			for (DynamicObject recEntryDynObj : recEntryList) {
				// Source rows are zeroed first, so a source row whose pool is not returned ends
				// with nothing used.
				recEntryDynObj.set("usedamount", ZERO);
				// 登记明细行的源头行
				if (recEntryDynObj.getLong("recentrysrcid") > 0) {
					long cashPoolId = DynamicObjectUtils.getPkValue(recEntryDynObj, "cashpoolid");
					for (DynamicObject addEntryDynObj : addEntryColl) {
						if (cashPoolId == DynamicObjectUtils.getPkValue(addEntryDynObj, "cashpoolid")) {
							recEntryDynObj.set("usedamount", addEntryDynObj.getBigDecimal("usedamount"));
							cashPoolIdSet.add(cashPoolId);
						}
					}
				}
			}
			// 返利账户收款明细行的更新与创建
			addRecEntryList = addEntryColl.stream()
					.filter(obj -> !cashPoolIdSet.contains(DynamicObjectUtils.getPkValue(obj, "cashpoolid"))
							&& obj.getBigDecimal("usedamount").compareTo(ZERO) != 0)
					.collect(Collectors.toList());
			recEntryList=recEntryList.stream().filter(obj->obj.getLong("recentrysrcid")==0).collect(Collectors.toList());
		}

		if (!CommonUtils.isNull(addRecEntryList)) {
			// New rows are appended at the end, so the seq of the old rows collected above still
			// points at them for the delete below.
			int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", addRecEntryList.size());
			Map<Long, List<DynamicObject>> offsetDynObjMap = new HashMap<>(16);
			DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
			if (!CommonUtils.isNull(offsetDynObjColl)) {
				offsetDynObjMap = offsetDynObjColl.stream()
						.collect(Collectors.groupingBy(o -> o.getLong("moneyaccountid")));
			}
			int index = 0;
			for (DynamicObject addEntryDynObj : addRecEntryList) {
				int rowIndex = addRowIndexs[index];
				DynamicObject recEntryDynObj = this.getModel().getEntryRowEntity("recentryentity", rowIndex);
				DynamicObjectUtils.copyPropertiesWithOutId(recEntryDynObj, addEntryDynObj);
				index = index + 1;
				recEntryDynObj.set("seq", rowIndex + 1);
				// The receipt offset is the first offset configured for the row's money account.
				// If none exists, the copied value stays. Every new row is marked as a shared
				// offset.
				List<DynamicObject> offsetDynObjList = offsetDynObjMap
						.get(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"));
				if (!CommonUtils.isNull(offsetDynObjList)) {
					recEntryDynObj.set("receiptoffsetid_id", offsetDynObjList.get(0).getLong("id"));
				}
				recEntryDynObj.set("isshareoffset", true);
				recEntryDynObj.set("sharepercent", true);
			}
		}
		this.getView().updateView("recentryentity");
		// 删除对应的登记明细行
		List<Integer> recEntryRowIndexList = recEntryList.stream().map(obj -> obj.getInt("seq") - 1)
				.collect(Collectors.toList());
		// Old registered rows are deleted only after the new rows are in place, then enable states
		// are recomputed for all rebate rows.
		if (!CommonUtils.isNull(recEntryRowIndexList)) {
			this.getModel().deleteEntryRows("recentryentity",
					recEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
		}
		// 设置单据登记明细行字段状态
		this.setRecentryentityEnable(recEntryColl);
	}

	/**
	 * Rebuilds derived values after an import. Only draft bills are processed, and any other
	 * status returns at once.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 非草稿不支持引入
		if (!SaleOrderStatus.DRAFT.getValue().equals(this.getModel().getDataEntity().getString("billstatus"))) {
			return;
		}
		// 赋默认值
		this.setValueByImport("exratedate", DateUtil.getNowDate());
		// 销售组织相关字段联动
		this.saleOrgChanged();
		// Re-sets itemid on each row with its own value, so the import path of setValueByImport
		// runs the item change logic with the imported item.
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
		int size = entryColl.size();
		// Setting itemid can insert child rows for a combination item, so the loop jumps over
		// them. For example, with 3 rows and row 0 a combination with 2 children, the count
		// becomes 5, i moves to 2 and size to 5. The next pass handles i = 3, the old row 1.
		for (int i = 0; i < size; i++) {
			DynamicObject entryDynObj = entryColl.get(i);
			// 触发匹配相关字段
			this.setValueByImport("itemid", DynamicObjectUtils.getPkId(entryDynObj, "itemid"), i);
			// 因触发事件时可能存在新增目标单行的情况，所以实际索引可能需要往后移
			int count = entryColl.size();
			if (count > size) {
				i += count - size;
				size = count;
			}
		}
		// 订货渠道相关字段联动
		this.orderChannelChanged();
		// 新建单据时创建收款明细行并获取返利账户金额
		boolean isCreateNew = this.isNewCreate();
		// New imported bills get rebate rows and balances before amounts are computed, so the bill
		// amounts have rows to land in.
		if (isCreateNew) {
			this.createRecEntityNewEntryRow();
			this.getRebateAccountAmountInfo("orderchannelid", 0);
		}
		// 原币计算相关金额
		int rowIndex = 0;
		// For each row: match inventory, recalculate from approveqty, then pass the imported
		// taxprice and approveqty back through setValueByImport so their change logic runs with
		// the imported values.
		for (DynamicObject entryDynObj : entryColl) {
			inventoryMatchByFieldKey("approveqty", rowIndex);
			this.getAlgorithm().calByChange("approveqty", rowIndex);
			this.setValueByImport("taxprice", entryDynObj.getBigDecimal("taxprice"), rowIndex);
			this.setValueByImport("approveqty", entryDynObj.getBigDecimal("approveqty"), rowIndex);
			rowIndex = rowIndex + 1;
		}
		// 更新部门相关信息
		this.setValueByImport("departmentid", this.getF7PKValue("departmentid"));
		if (isCreateNew) {
			this.setUseAmountByRecEntity();
		}
	}

    /**
     * Rejects the whole import when the order channel is not allowed. Automatic orders
     * (isvaletorder 0) check the user's channels. Manual orders check a channel authorization, but
     * only when a sale organization is supplied.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceDataMap = e.getSourceData();
        // 渠道权限
        if (CommonUtils.isNotEmptyByImport(sourceDataMap, "orderchannelid")) {
            Object valetOrder = sourceDataMap.get("isvaletorder");
            boolean isAuto = "0".equals(valetOrder);
            DynamicObject dataDynObj = null;
            if (isAuto) {
                dataDynObj = verifyOrderChannelByAutoOrder(sourceDataMap);
            } else if (CommonUtils.isNotEmptyByImport(sourceDataMap, "saleorgid")) {
                dataDynObj = verifyOrderChannelByManualOrder(sourceDataMap);
            }
            if (dataDynObj == null) {
                // 取消导入
                e.setCancel(true);
                List<String> msgList = new ArrayList<>(1);
                msgList.add(ResManager.loadKDString("暂存状态、禁用状态、无供货关系、不在权限范围内的订货渠道不允许引入。",
                        "SaleOrderEdit_30", "occ-ocbsoc-formplugin", new Object[0]));
                e.setCancelMessages(0, 0, msgList);
                e.setFireAfterImportData(false);
            }
        }

        // 校验订货分录
        Object itemEntry = sourceDataMap.get("itementry");
        int entryRowIndex = 0;
        // itementry arrives either as a list or as a JSONArray, depending on the source. Each row
        // is checked with its 0-based position, which locates the error message.
        if (itemEntry instanceof ArrayList) {
            List<Object> itemEntryList = ((List) itemEntry);
            for (Object sourceData : itemEntryList) {
                itemEntryVerify(sourceData, entryRowIndex, e);
                entryRowIndex++;
            }
        } else {
            JSONArray entryJsonArray = (JSONArray) sourceDataMap.get("itementry");
            if (!CommonUtils.isNull(entryJsonArray)) {
                for (Object sourceData : entryJsonArray) {
                    itemEntryVerify(sourceData, entryRowIndex, e);
                    entryRowIndex++;
                }
            }
        }
    }

    /**
     * 订货分录校验
     *
     * @param sourceData    分录引入数据
     * @param entryRowIndex int
     * @param e             BeforeImportDataEventArgs
     */
    private void itemEntryVerify(Object sourceData, int entryRowIndex, BeforeImportDataEventArgs e) {
        // Rows naming an order line type must match one whose money account does not support items
        // or that has none. Otherwise the import is cancelled with a message at that row.
        Map<String, Object> itemEntryMap = CommonUtils.format4ImportAndApi(sourceData);
        if (CommonUtils.isNotEmptyByImport(itemEntryMap, "orderlinetypeid")) {
            DynamicObject dataDynObj = verifySupplementItem(itemEntryMap);
            if (dataDynObj == null) {
                // 取消导入
                e.setCancel(true);
                List<String> msgList = new ArrayList<>(1);
                msgList.add(ResManager.loadKDString("货补池中的商品不允许引入。",
                        "SaleOrderEdit_31", "occ-ocbsoc-formplugin", new Object[0]));
                e.setCancelMessages(entryRowIndex, 0, msgList);
                e.setFireAfterImportData(false);
            }
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    /**
     * 属性值改变根据数据
     *
     * @param e            PropertyChangedArgs
     * @param key          String
     * @param rowIndex     int
     * @param oldValue     Object
     * @param newValue     Object
     */
    private void propertyChangedByData(PropertyChangedArgs e, String key, int rowIndex, Object oldValue, Object newValue) {
        // Central change handler, also called directly with e null by setValueByImport and
        // calculateRecBillAmount during imports. It runs item changes first, then the per-field
        // case, then recalculation, rebate balances, combination child sync, delivery copy sync,
        // rebate amounts and footer totals.
        if ("itemid".equals(key)) {
            this.itemChange(rowIndex);
            // The previous item, taken from the old value, is repriced on its other rows when
            // merged pricing is on, because its quantity total changed.
            long itemId = DynamicObjectUtils.getPkValue((DynamicObject) oldValue);
            if (itemId > 0) {
                Set<Long> itemIdSet = new HashSet<>(1);
                itemIdSet.add(itemId);
                setMergePrice(itemIdSet);
            }
        }
        // 校验订货数量
        checkOrderQuantity(key, rowIndex);
        // 注意方法之间的依赖关系
        switch (key) {
            // A new sale organization moves the settlement organization and, through it, the rate
            // table, rate and base currency.
            case "saleorgid":
                // 销售组织改变
                this.saleOrgChanged();
                break;
            // Changing the order channel by hand clears items, delivery copies and promotions,
            // reapplies channel defaults, and leaves one empty item row. Imports keep their rows
            // and only reapply the defaults.
            case "orderchannelid":
                if (!this.isFromImport()) {
                    // 订货渠道重新选择，清空商品、计划、促销分录
                    this.getModel().deleteEntryData("itementry");
                    this.getModel().deleteEntryData("plane_entry");
                    this.getModel().deleteEntryData("promotion_entry");
                    // 清空促销方案更新时间
                    this.getModel().setValue("promotionupatetime", null);
                }
                this.orderChannelChanged();
                if (!this.isFromImport()) {
                    if (this.getModel().getEntryRowCount("itementry") == 0) {
                        this.getModel().createNewEntryRow("itementry");
                    }
                }
                this.getAlgorithm().calTotalFields();
                break;
            case "settlecurrencyid":
                // 结算币别改变，更新汇率
                this.changeExchangeRate();
                break;
            case "exchangeratetable":
            case "exratedate":
                // 汇率表或汇率日期改变，更新汇率
                this.changeExchangeRate();
                break;
            // A new bill type applies its parameters: business type, trade type, supply relation,
            // account use model and line types.
            case "billtypeid":
                //设置订单类型关联基础资料
                this.setBillParameters();
                break;
            case "billtypedata":
                //设置订单类型默认值
                this.setDefaultValueByBillTypeData();
                //ERP订单类型时设置默认渠道仓库
                if (100002L == DynamicObjectUtils.getPkValue(this.getF7Value("billtypedata"))) {
                    // For ERP bill type 100002, each row gets the receive channel's default ERP
                    // warehouse, or none when the helper returns 0.
                    int size = this.getModel().getEntryRowCount("itementry");
                    for (int i = 0; i < size; i++) {
                        long channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(
                                DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", i)));
                        this.setValueByImport("channelwarehouseid", channelWarehouseId > 0 ? channelWarehouseId : null, i);
                    }
                }
                break;
            case "orderdate":
                // 订货日期改变，更新默认到货日期
                this.initDefaultArrivalDate();
                break;
            // A header request date pushes the checked date to every row and delivery row. A row
            // date goes to its delivery rows and rematches inventory.
            case "requestdate":
                // 表头期望到货日期改变
                this.requestDateChange(this.getDateFieldValue("requestdate"), false, -1);
                break;
            case "entryrequestdate":
                // 分录期望到货日期改变
                this.requestDateChange((Date) this.getValue("entryrequestdate", rowIndex), false, rowIndex);
                //重新匹配库存
                this.inventoryMatchByFieldKey("entryrequestdate", rowIndex);
                break;
            // A delivery row date is checked against the same limit as the header, and replaced by
            // the limit when earlier.
            case "sub_requestdate":
                this.requestDateChange((Date) this.getValue("sub_requestdate", rowIndex), true, rowIndex);
                break;
            // Trimming rewrites the phone, which runs this case once more with the already trimmed
            // value and leaves it unchanged.
            case "entrytelephone":
                // 去除电话号码的前后空格
                Object tel = this.getValue("entrytelephone", rowIndex);
                if (!StringUtils.isEmpty(tel)) {
                    String telStr = tel.toString().trim();
                    this.setValue("entrytelephone", telStr, rowIndex);
                }
                break;
            // Fires when autoedititementry changes. Phone and request date messages collected in
            // the page cache during automatic edits are shown together in one dialog and cleared.
            case "autoedititementry":
                String msgStr = this.getPageCache().get("autoEditEntryTelephone");
                StringBuilder titleSb = new StringBuilder();
                StringBuilder contentSb = new StringBuilder();
                if (!CommonUtils.isNull(msgStr)) {
                    titleSb.append(ResManager.loadKDString("电话校验失败",
                            "SaleOrderEdit_33", "occ-ocbsoc-formplugin", new Object[0]));
                    this.getPageCache().put("autoEditEntryTelephone", null);
                    contentSb.append(msgStr);
                }
                String requestDateMsgStr = this.getPageCache().get("autoEditEntryRequestDate");
                if (!CommonUtils.isNull(requestDateMsgStr)) {
                    titleSb.append("\n").append(ResManager.loadKDString("期望到货日期校验失败",
                            "SaleOrderEdit_58", "occ-ocbsoc-formplugin", new Object[0]));
                    contentSb.append("\n").append(requestDateMsgStr);
                    this.getPageCache().put("autoEditEntryRequestDate", null);
                }
                // 有校验失败时弹窗提示
                String titleStr = titleSb.toString();
                if (!CommonUtils.isNull(titleStr)) {
                    this.getView().showConfirm(titleStr, contentSb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
                break;
            // A new saler sets the department to the saler's default admin organization.
            case "salerid":
                this.initDefaultDepartment();
                break;
            // A new department sets the region from the helper, or clears it when the helper
            // returns 0.
            case "departmentid":
                // 根据部门设置大区
                long departmentId = DynamicObjectUtils.getPkValue(this.getF7Value("departmentid"));
                long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
                this.setValue("regionid", regionId == 0 ? null : regionId);
                break;
            case "settleorgid":
                // 结算组织改变，更新汇率表
                this.setExRateTable();
                break;
            // A new unit recomputes quantities. An emptied unit is put back to the old one.
            case "unit":
                // 单位改变
                this.unitChanged(rowIndex, key, oldValue);
                break;
            // A new approved quantity resets rebate amounts tied to it, recalculates the other
            // quantities, matches inventory and scales combination children. The standard amount
            // is then rebuilt.
            case "approveqty":
                this.clearPaymentRecEntry();
                // 数量改变，重新计算金额
                this.approveQtyChange(rowIndex);
                //设置标准价金额
                this.setStandardAmount(rowIndex);
                break;
            case "standardprice":
                //标准价改变，设置标准价金额
                this.setStandardAmount(rowIndex);
                break;
            // Events are paused while the algorithm sets the derived quantities, so those writes
            // do not re-enter this handler.
            case "reqqty":
                // 计算期间暂停字段联动
                this.triggerChangeEvent = false;
                this.getAlgorithm().calQtysByReqQty(rowIndex);
                this.triggerChangeEvent = true;
                break;
            case "approveassistqty":
                // 辅助单位审定数量改变
                this.assistApproveQtyChange(rowIndex);
                break;
            case "assistreqqty":
                this.getAlgorithm().calQtysByAssistReqQty(rowIndex);
                break;
            // The delivery row's base quantity follows its quantity, then the copy table receives
            // the new base quantities.
            case "sub_qty":
                // 委托数量改变，重算数量
                this.getAlgorithm().calQtysBySubQty(this.getModel().getEntryRowEntity("subentryentity", rowIndex));
                this.updateViewPlanEntity(new String[]{"sub_baseqty"}, false);
                break;
            case "entryreceiveaddressid":
                this.entryReceiveaddressChange(rowIndex);
                break;
            // The price discount may not exceed the tax price. With taxprice 10, a discount of 12
            // reverts to the old value. User edits also store the discount in oldpricediscount,
            // which cancelMatchPromotion restores. Automatic edits (autoedititementry true) do not
            // store it.
            case "pricediscount":
                BigDecimal taxprice = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", rowIndex));
                BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(this.getValue("pricediscount", rowIndex));
                // 单位价格折扣不能大于含税单价
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    this.setValue("pricediscount", oldValue, rowIndex, false);
                    this.getView().showTipNotification(ResManager.loadKDString("单位价格折扣不能大于含税单价。",
                            "SaleOrderEdit_35", "occ-ocbsoc-formplugin", new Object[0]));
                    return;
                }
                // 清空回款分录
                this.clearPaymentRecEntry();
                boolean autoEdit = this.getBooleanValue("autoedititementry");
                if (!autoEdit) {
                    this.setValue("oldpricediscount", priceDiscount, rowIndex);
                }
                break;
            // Symmetric check on the tax price, followed by the lowest-price check. A refused
            // price returns before the shared recalculation below.
            case "taxprice":
                taxprice = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", rowIndex));
                priceDiscount = BigDecimalUtil.toBigDecimal(this.getValue("pricediscount", rowIndex));
                // 含税单价不能小于单位价格折扣
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    this.setValue("taxprice", oldValue, rowIndex, false);
                    this.getView().showTipNotification(ResManager.loadKDString("含税单价不能小于单位价格折扣。",
                            "SaleOrderEdit_36", "occ-ocbsoc-formplugin", new Object[0]));
                    return;
                }
                // 校验含税单价
                if(!this.verifyTaxPrice(oldValue,rowIndex)){
                	return;
                }
                break;
            // A new receive channel loads its default address. With ERP bill type 100002 it also
            // takes the channel's default ERP warehouse, and otherwise clears the warehouse.
            case "entryreceivechannelid":
                // 明细中：收货渠道改变，更新收货信息
                Object receiveChannelId = this.getEntryF7PKValue("itementry", "entryreceivechannelid", rowIndex);
                this.setDefaultChannelAddress(receiveChannelId, rowIndex);
                // ERP订单类型时设置默认渠道仓库
                long channelWarehouseId = 0L;
                if (100002L == DynamicObjectUtils.getPkValue(this.getF7Value("billtypedata"))) {
                    channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(
                            DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", rowIndex)));
                }
                this.setValueByImport("channelwarehouseid", channelWarehouseId > 0 ? channelWarehouseId : null, rowIndex);
                break;

            // A new delivery stock organization clears the warehouse, which belonged to the old
            // organization.
            case "sub_stockorgid":
                this.setValue("sub_warehouseid", null, rowIndex);
                break;

            // A new receivable total resets rebate amounts tied to item lines and recomputes the
            // received and unreceived totals.
            case "sumreceivableamount":
                this.clearPaymentRecEntry();
                // 计算未收款汇总
                this.calculateSumUnRecAmount();
                break;
            // Validates the used amount and derives the actual amount, then resets rebate rows
            // tied to item lines.
            case "usedamount":
                // 本次使用金额改变
                this.usedAmountChange(oldValue, rowIndex);
                // 清空回款分录
                this.clearPaymentRecEntry();
                break;
            // The sale attribute is pushed directly to every subentryentity row the model returns
            // here, without change events, then the delivery grid is redrawn.
            case "saleattrid":
                // 销售口径改变，更新委托分录销售口径
                DynamicObjectCollection deliveryEntryColl = this.getModel().getEntryEntity("subentryentity");
                if (!CommonUtils.isNull(deliveryEntryColl)) {
                    Object saleAttrIdObj = this.getValue("saleattrid", rowIndex);
                    for (DynamicObject entry : deliveryEntryColl) {
                        entry.set("sub_saleattrid", saleAttrIdObj);
                    }
                    this.getView().updateView("subentryentity");
                }
                break;
            // Choosing an offset sets the account from the offset's money account, copies the bill
            // amount into the used amount, and updates the row's enable state.
            case "receiptoffsetid":
                // 收款抵消科目改变，更新科目类型
                DynamicObject receiptOffsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
                this.setValue("accounttypeid",
                        DynamicObjectUtils.getPkValue(receiptOffsetDynObj, "moneyaccountid"), rowIndex);
                this.setValue("usedamount", this.getValue("billamount", rowIndex), rowIndex);
                // 设置回款分录可录性
                this.setRecentryentityEnable(rowIndex);
                break;
            // The numeric tax rate follows the chosen rate record, and becomes 0 when it is
            // cleared.
            case "taxrateid":
                // 设置税率
                DynamicObject taxrateDynObj = this.getEntryF7Value("itementry", "taxrateid", rowIndex);
                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxrateDynObj != null) {
                    taxrate = taxrateDynObj.getBigDecimal("taxrate");
                }
                this.setValue("taxrate", taxrate, rowIndex);
                break;
            // The material's tax rate is taken when taxrate_id is above 0 and cleared otherwise.
            // The auxiliary property is always cleared, since it belonged to the previous
            // material.
            case "materialid":
                // 根据物料设置税率
                DynamicObject materialDynObj = this.getEntryF7Value("itementry", "materialid", rowIndex);
                Object taxrateId = null;
                if (materialDynObj != null) {
                    if (materialDynObj.getLong("taxrate_id") > 0) {
                        taxrateId = materialDynObj.getLong("taxrate_id");
                    }
                }
                this.setValueByImport("taxrateid", taxrateId, rowIndex);
                // 清空辅助属性
                this.setValueByImport("auxptyid", null, rowIndex);
                break;
            // A new stock type rematches inventory for the row.
            case "stocktype":
                // 库存类型改变，重新匹配库存
                this.inventoryMatchByFieldKey("stocktype", rowIndex);
                break;
            // Presents lose their prices. A manual present, meaning one that is not a promotion
            // row, triggers merged repricing of the other rows of that item.
            case "ispresent":
                // 根据是否赠品设置价格
                this.setPriceByPresent(rowIndex);
                boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
                boolean isPromotion = this.getBooleanValue("ispromotion", rowIndex);
                if (isPresent && !isPromotion) {
                    Set<Long> itemIdSet = getMergeItemIdSet(new int[]{rowIndex});
                    setMergePrice(itemIdSet);
                }
                break;
            // Switching tax mode reruns the present rules on each row, so the right price field
            // (taxprice or price) is cleared and locked.
            case "istax":
                // 是否含税改变，重设各行价格
                int size = this.getModel().getEntryRowCount("itementry");
                for (int i = 0; i < size; i++) {
                    this.setPriceByPresent(i);
                }
                break;
            // A new supply relation refreshes required fields, sale channel visibility, the
            // delivery panel, the line type column and values, and the rebate account type.
            case "supplyrelation":
                // 供货关系改变
                Object supplyRelation = this.getValue("supplyrelation");
                this.setMustInput("customerid", "A".equals(supplyRelation));
                this.setSaleChannelVisible();
                this.setPlaneEntrypanelVisible();
                this.setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
                this.setOrderLineTypeBySupplyRelation(supplyRelation);
                this.setRebateAccountType(supplyRelation);
                break;
            case "auxptyid":
            case "promotiondiscount":
                // 清空回款分录
                this.clearPaymentRecEntry();
                break;
            // A new bill amount sets the rebate row's tip, used amount and enough flag.
            case "billamount":
                // 设置提示信息
                this.setTipMsgByBillAmount(rowIndex);
                break;
            // A new line type relocks line types on rows whose money account supports items.
            case "orderlinetypeid":
                // 订货行类型改变表体字段是否可录
                this.setOrderLineTypeEnable();
                break;
            // A new available balance recomputes the tip and recolours it. An enough-flag change
            // only recolours.
            case "availablebalance":
                this.setTipMsgByBillAmount(rowIndex);
                this.setRecentryTipMsgColor(rowIndex);
                break;
            case "isenough":
                this.setRecentryTipMsgColor(rowIndex);
                break;
            case "invoicetype":
                this.setFieldMustInputByInvoiceType();
                break;
            // Every row's invoice channel follows the balance channel, falling back to the order
            // channel, and the invoice taker is cleared because it belonged to the old channel.
            case "balancechannelid":
                // 结算渠道改变开票渠道也要改变
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                long balanceChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
                long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
                int entryCount = itemEntryColl.size();
                for (int index = 0; index < entryCount; index++) {
                    this.setValue("invoicechannelid", balanceChannelId > 0 ? balanceChannelId : channelId, index);
                }
                // 结算渠道改变清空发票接受人
                this.setValue("invoeicetakerid", null);
                break;
            // deliveryway is B when a vehicle is set and A otherwise.
            case "vehicleid":
                // 根据车辆设置配送方式
                long vehicleId = DynamicObjectUtils.getPkValue(this.getF7Value("vehicleid"));
                this.setValue("deliveryway", vehicleId > 0 ? "B" : "A");
                break;
            // A new supplier changes the pay type and the arrival date, which depends on the
            // supplier's lead time.
            case "supplierid":
                // 供应商改变支付方式变化
                this.initPayType();
                // 供应商改变更新到货日期
                this.initDefaultArrivalDate();
                break;
            // A distribution channel sets stock organization and warehouse on the delivery rows,
            // then copies them to plane_entry. Clearing it changes nothing.
            case "distributionchannelid":
                // 变化仓库及仓库组织
                long distChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("distributionchannelid"));
                if (distChannelId > 0) {
                    SaleOrderBusinessHelper.setWarhouseByDistributionChalId(
                            this.getModel().getEntryEntity("itementry"), distChannelId);
                    this.updateViewPlanEntity(new String[]{"sub_stockorgid", "sub_warehouseid"}, false);
                }
                break;


            // In account use model B every row gets a line type: presents the fixed present type,
            // other rows the default.
            case "accountusemodel":
                //记账类型改变导致的变化
                this.setFieldVisibleByAccountUseModel();
                if ("B".equals(this.getValue("accountusemodel"))) {
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                    long defaultOrderLineTypeId = getDefaultOrderlinetypeId();
                    int count = entryColl.size();
                    for (int i = 0; i < count; i++) {
                        if (this.getBooleanValue("ispresent", i)) {
                            this.setValue("orderlinetypeid", Long.valueOf(1275450424601722880L), i);
                        } else {
                            this.setValue("orderlinetypeid", defaultOrderLineTypeId, i);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // 非引入时重新计算并取价
        if (!this.isFromImport()) {
            // Outside imports every change ends with a recalculation, and a price fetch for the
            // keys fetchTaxPrice handles.
            this.getAlgorithm().calByChange(e);
            this.fetchTaxPrice(key, rowIndex);
        }

        // Each of these follow-up calls filters by key itself, so any field key may be passed.
        this.getRebateAccountAmountInfo( key, rowIndex);
        // 套件商品处理
        this.setCombineSubItemField(key, rowIndex);
        // Delivery copy sync needs the event for the parent row index, so direct calls with e null
        // skip it.
        if (!this.isFromImport() && e != null && e.getProperty() != null) {
            String propertyName = e.getProperty().getName();
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            editPlanEntity(propertyName, newValue, parentRowIndex, rowIndex);
        }
        // Rebuilds rebate amounts for price, discount and line type keys, then the footer totals
        // for summed fields.
        this.calculateRecBillAmount(key, rowIndex);
        //明细求和入口方法
        this.setItemEntrySumField(key);
    }

    /**
     * 商品分录操作
     */
    private void itemChange(int rowIndex) {
        // 普通商品处理
        this.normalItemChange(rowIndex);
        // 选择的商品id
        List<Object> itemIdList = new ArrayList<>(1);
        // The new item id is passed to combineItemChange with isEditRow true. A plain item keeps
        // what normalItemChange set. A combination item gets its children filled below the current
        // row.
        Object itemId = this.getEntryF7PKValue("itementry", "itemid", rowIndex);
        if (itemId != null) {
        	itemIdList.add(itemId);
        }
        // 处理套装商品，将套装商品拆分为子商品
        this.combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), rowIndex, true);
        // 选中当前行
        this.focusEntrySelectRow(rowIndex);
    }

    /**
     * 普通商品改变处理，非套装商品
     *
     * @param rowIndex 当前行下标
     */
    private void normalItemChange(int rowIndex) {
        // 商品分录部分默认字段设置
        this.setItemEntityFieldInfo(rowIndex);
        // 套件id设置为空
        this.setValue("combinationid", null, rowIndex);
        // 计算期间暂停字段联动
        this.triggerChangeEvent = false;
        // 按审定数量和需求数量重算数量
        this.getAlgorithm().calQtysByApproveQty(rowIndex);
        // Both quantity families are recomputed for the new item's units while events are paused,
        // so no nested change handling runs.
        this.getAlgorithm().calQtysByReqQty(rowIndex);
        this.triggerChangeEvent = true;
        // 重新匹配库存
        this.inventoryMatchByFieldKey("itemid", rowIndex);
    }

    /**
     * 套件商品改变事件
     *
     * @param selectItemIds   需要处理的商品id数组
     * @param currentRowIndex 当前处理的行
     * @param isEditRow       编辑行，true，在原来行上编辑，false,在原来行基础上新增行
     */
    private void combineItemChange(Long[] selectItemIds, int currentRowIndex, boolean isEditRow) {
        // 删除当前行关联的套件信息
        this.removeCombineEntry(new int[]{currentRowIndex}, false);
        // Old children of the current row are removed first. An empty selection then stops here,
        // so clearing the item also removes its children.
        if (CommonUtils.isNull(selectItemIds)) {
            return;
        }
        // 查询套件子商品
        DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(selectItemIds);
        // size counts combination detail records for all selected ids, one per child row to
        // create.
        int size = combineItemDynColl.size();

        // 按套件商品id分组
        Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
        if (!CommonUtils.isNull(combineItemDynColl)) {
            combineItemDynMap = combineItemDynColl.stream().collect(Collectors.
                    groupingBy(obj -> obj.getLong("combitemid")));
        }
        int iAddRow = currentRowIndex + 1;
        List<DynamicObject> combineItemDynList = null;

        // 添加数据行
        int entryCount = size + selectItemIds.length;
        // Rows needed are one per selected id plus one per child. The current row is reused, so
        // entryCount-1 rows are inserted after it. For ids A (2 children) and B (plain), 2+2 = 4
        // rows and 3 inserts: A on the current row, its children below, then B.
        for (int i = 1; i < entryCount; i++) {
            this.getModel().insertEntryRow("itementry", iAddRow++);
        }

        // Selected ids are handled in order, each starting at currentRowIndex, which always points
        // at the next unused row.
        for (long selectItemId : selectItemIds) {
            // 分为单一商品和套装商品两种情况
            combineItemDynList = combineItemDynMap.get(selectItemId);
            if (CommonUtils.isNull(combineItemDynList)) {
                // 非套装商品，直接在当前行上设置商品
                if (!isEditRow) {
                    // From the lookup callback (isEditRow false), the plain item is set without
                    // events and its defaults applied by normalItemChange. With isEditRow true,
                    // the user's edit already set the item.
                    this.setValue("itemid", selectItemId, currentRowIndex, false);
                    this.normalItemChange(currentRowIndex);
                    this.fetchTaxPrice(currentRowIndex, entryCount);
                }
                // A plain item occupies one row.
                currentRowIndex++;
            } else {
                // 填充套件和子商品数据
                this.fillSubItemEntryData(combineItemDynList,
                        selectItemId, combineItemDynList.get(0).getLong("id"), currentRowIndex);
                // A combination occupies its parent row plus one row per child, so the index moves
                // past all of them.
                this.fetchTaxPrice(currentRowIndex, entryCount);
                // 移动行号到下一个需要插入的数据
                currentRowIndex = currentRowIndex + combineItemDynList.size() + 1;
            }

        }
    }

    /***
     * 创建子项单据体数据
     */
    private void fillSubItemEntryData(List<DynamicObject> combineItemDynList, long comParentItemId, long combinationId, int currentRowIndex) {
        // 受组合商品影响，需手动设置原无新增的商品字段
        // 重新设置默认值中未找到的商品字段
        setValue("itemid", comParentItemId, currentRowIndex,false);
        // Writes the parent item on its row and reapplies its defaults. Its operation mode, sale
        // attribute, stock type, line type and line flags are then read, so every child inherits
        // them.
        setItemEntityFieldInfo(currentRowIndex);

        Object operationModeId = getF7PKValue("operationmodeid", currentRowIndex);
        Object saleAttrId = getF7PKValue("saleattrid", currentRowIndex);
        Object stockTypeId = getF7PKValue("stocktype", currentRowIndex);
        Object orderlineTypeId = getF7PKValue("orderlinetypeid", currentRowIndex);
        DynamicObject orderLineTypeDynObj = getF7Value("orderlinetypeid", currentRowIndex);
        // 是否销售
        boolean isSale = false;
        // 是否返利
        boolean isRebate = false;
        // 是否预算
        boolean isBudget = false;
        if (orderLineTypeDynObj != null) {
            isSale = orderLineTypeDynObj.getBoolean("issale");
            isRebate = orderLineTypeDynObj.getBoolean("isrebate");
            isBudget = orderLineTypeDynObj.getBoolean("isbudget");
        }
        // 设置组合商品Id
        setValue("combinationid", combinationId, currentRowIndex, false);
        // 重置商品的目标数量
        setValueByImport("approveqty", null, currentRowIndex, true);

        // 生成组合商品行的分录id
        DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(this.getModelName()).getDynamicObjectCollection("itementry").addNew();
        // A new entry id is generated now, so the children can point to the parent through
        // combineparentid before the bill is saved.
        long genLongId = DB.genLongId(newEntry.getDataEntityType().getAlias());
        DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", currentRowIndex);
        combineEntryRow.set("id", genLongId);

        boolean isPresent =this.getBooleanValue("ispresent",currentRowIndex);
        boolean isPromotion =this.getBooleanValue("ispromotion",currentRowIndex);
        boolean isJoinPromotion =this.getBooleanValue("isjoinpromotion",currentRowIndex);
        // Children start on the row after the parent, in the order the combination detail records
        // come back.
        currentRowIndex++;

        // Each child gets its item, parent link, child quantity, price percent and auxiliary
        // property, plus the parent's flags, mode, attribute, stock type and line type, all
        // without events.
        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");
            setValue("itemid", subItemId, currentRowIndex, false);
            // 设置子项商品的父单据体行id【combineparentid】
            setValue("combineparentid", genLongId, currentRowIndex, false);
            setValue("subitemqty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            setValue("pricepercent", subItemDynObj.getBigDecimal("pricepercent"), currentRowIndex, false);
            setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);

            setValue("ispresent", isPresent, currentRowIndex,true);
            setValue("ispromotion", isPromotion, currentRowIndex, false);
            setValue("isjoinpromotion", isJoinPromotion, currentRowIndex, false);
            setValue("operationmodeid", operationModeId, currentRowIndex, false);
            setValue("saleattrid", saleAttrId, currentRowIndex, false);
            setValue("stocktype", stockTypeId, currentRowIndex, false);
            setValue("orderlinetypeid", orderlineTypeId, currentRowIndex, false);
            setValue("issale", isSale, currentRowIndex, false);
            setValue("isrebate", isRebate, currentRowIndex, false);
            setValue("isbudget", isBudget, currentRowIndex, false);
            // 触发组合商品字段联动的其他事件
            triggerChangeEvent = true;
            combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);

            // 子项存在辅助属性时，加载引用后重新赋值辅助属性字段
            long auxptyid = subItemDynObj.getLong("materialassist");
            // A child with an auxiliary property loads its references and sets the property again
            // after combineSubItemChange has run.
            if (auxptyid > 0) {
                BusinessDataServiceHelper.loadRefence(new Object[] { subItemDynObj }, subItemDynObj.getDynamicObjectType());
                setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
                triggerChangeEvent = true;
            }
            currentRowIndex++;
        }
    }

    /***
     * 删除子商品或子项商品单据体数据
     */
    private void removeCombineEntry(int[] currentRowIndexs, boolean deleteCurrentRow) {
        // Deletes the collected rows between beginInit and endInit, then redraws the grid.
        Set<Integer> deleteIndexSet = this.getDeleteIndexSet(currentRowIndexs, deleteCurrentRow);
        if (!CommonUtils.isNull(deleteIndexSet)) {
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
            getModel().beginInit();
            getModel().deleteEntryRows("itementry", deleteIndexs);
            getModel().endInit();
            this.getView().updateView("itementry");
        }
    }

    /***
     * 获取选中父子行的删除索引
     */
    private Set<Integer> getDeleteIndexSet(int[] currentRowIndexs, boolean deleteCurrentRow) {
        // For each given row, collects the row itself when deleteCurrentRow is true, plus every
        // later row whose combineparentid equals the row's id. A parent at row 2 with id 900 and
        // children at 3 and 4 yields {2,3,4}. Rows without a positive id are skipped.
        Set<Integer> deleteIndexSet = new HashSet<>(10);
        for (int currentRowIndex : currentRowIndexs) {
            DynamicObject rowInfo = getRowInfo("itementry", currentRowIndex);
            Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;
            if (deleteCurrentRow) {
                deleteIndexSet.add(currentRowIndex);
            }
            if (parentEntryId == null || Long.parseLong(parentEntryId.toString()) <= 0L) {
                continue;
            }
            int index = 1;
            DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
            int count = entryColl.size() - currentRowIndex;
            // Scans every row below the parent, not only the adjacent ones, so a child found
            // anywhere below is included.
            for (int i = 1; i < count; i++) {
                index = currentRowIndex + i;
                DynamicObject entryDynObj = getRowInfo("itementry", index);
                if (parentEntryId.equals(entryDynObj.get("combineparentid"))) {
                    deleteIndexSet.add(index);
                }
            }
        }
        return deleteIndexSet;
    }

    /**
     * @description : 组合子项商品变更后，设置商品相关字段并重置数量字段
     * @param : [combineItemId, rowIndex]
     * @return : void
     */
    private void combineSubItemChange(long combineItemId, int rowIndex) {
        //1.获取实体中存在的字段值
        setItemEntityFieldInfo(rowIndex);

        // 需要重置的字段
        setValue("combinationid", combineItemId, rowIndex, false);
        // 受组合商品影响，需手动处理字段逻辑
        setValue("approveqty", null, rowIndex, false);
        // All six quantities are cleared without events, so a child starts empty and gets its
        // quantity when the parent's is scaled by approveQtyChange.
        setValue("approvebaseqty",null, rowIndex, false);
        setValue("approveassistqty",null, rowIndex, false);
        setValue("reqqty", null, rowIndex, false);
        setValue("reqbaseqty",null, rowIndex, false);
        setValue("assistreqqty",null, rowIndex, false);
        // 触发组合商品字段联动的其他事件
        triggerChangeEvent = true;
    }

    /**
     * @description : 取消或确认推价政策
     * @param : [e]
     * @return : void
     */
    private void confirmCancelMatchPromotion(MessageBoxClosedEvent e) {
        // Answers the cancel-promotion confirmation. Yes cancels the promotion. Then the pending
        // edit stored in customValue is applied on Yes or rolled back on No.
        boolean isYes = e.getResult() == MessageBoxResult.Yes;
        // 如果取消该行商品的推价政策
        if (isYes) {
            cancelMatchPromotion();
        }

        // customValue is "key_rowIndex_oldValue_newValue", and the text "null" stands for a null
        // value. None of the four parts may contain an underscore.
        String customValue = e.getCustomVaule();
        if (StringUtils.isNotEmpty(customValue)) {
            String[] strs = customValue.split("_");
            String keyStr = strs[0];
            String rowIndex = strs[1];
            String oldValue = "null".equals(strs[2]) ? null : strs[2];
            String newValue = "null".equals(strs[3]) ? null : strs[3];
            // 确认取消推价政策时取新值，否则恢复原值
            String value = isYes ? newValue : oldValue;

            DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
            int editRowIndex = Integer.parseInt(rowIndex);
            int size = itemEntryColl.size();
            // Cancelling removes promotion item rows, so the stored index may point past the end,
            // and it is clamped to the last row. For example, row 5 with 4 rows left becomes row
            // 3.
            if (editRowIndex >= size) {
                editRowIndex = size - 1;
            }
            // Yes fires change events so the edit's follow-up logic runs. No restores the old
            // value silently.
            setValue(keyStr, StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
        }
        // 取消自动编辑单据体商品行
        setValue("autoedititementry", false);
    }

    /**
     * @description : 设置商品实体的相关字段
     * @param : [rowIndex]
     * @return : void
     */
    private void setItemEntityFieldInfo(int rowIndex) {
        // Copies defaults from the chosen item onto the row: material, units, knead price, line
        // type, channels and request date. Without an item, the tax rate is cleared and the fields
        // receive empty values.
        DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);//商品
        Object materialId = null;//物料
        Object unitId = null;//销售单位
        Object baseUnitId = null;//基本单位
        Object assistUnitId = null;//默认辅单位
        Object orderlineTypeId = null;//订单行类型
        //分录行请货渠道
        Object entryReceiveChannelId = null;
        Object invoiceChannelId= null;// 结算渠道
        Object payChannelId= null;// 支付渠道
        Object entryRequestDate = null;
        boolean isSpecifyKneadprice = false;// 指定揉单价
        BigDecimal kneadPrice = BigDecimal.ZERO;// 揉单价
        if (itemDynObj != null) {
            materialId = itemDynObj.getDynamicObject("material") != null ? itemDynObj.getDynamicObject("material").getPkValue() : null;
            unitId = itemDynObj.getDynamicObject("orderunit") != null ? itemDynObj.getDynamicObject("orderunit").getPkValue() : null;
            baseUnitId = itemDynObj.getDynamicObject("baseunit")!= null ? itemDynObj.getDynamicObject("baseunit").getPkValue() : null;
            assistUnitId = itemDynObj.getDynamicObject("assistunit")!= null ? itemDynObj.getDynamicObject("assistunit").getPkValue() : null;
            // Supply relation B uses its fixed line type and other relations the default. A
            // present row overrides both with the present line type just below.
            if("B".equals(this.getValue("supplyrelation"))) {
            	orderlineTypeId = 1275450144497713152L;
            }else {
                orderlineTypeId = getDefaultOrderlinetypeId();
            }
            DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
            entryReceiveChannelId = DynamicObjectUtils.getObjectLong(orderChannelDynObj, "orderchannel");
            invoiceChannelId = DynamicObjectUtils.getObjectLong(orderChannelDynObj, "balancechannel");
            payChannelId = DynamicObjectUtils.getObjectLong(orderChannelDynObj, "paychannel");
            entryRequestDate = this.getDateFieldValue("requestdate");
            isSpecifyKneadprice = itemDynObj.getBoolean("isspecifykneadprice");
            kneadPrice = itemDynObj.getBigDecimal("kneadprice");
        } else {
        	setValue("taxrateid", null, rowIndex,true);
        }
        
        // Present rows always get the present line type, whatever the supply relation.
        boolean isPresent =this.getBooleanValue("ispresent",rowIndex);
        if(isPresent) {
        	orderlineTypeId = 1275450424601722880L; //销售赠品
        }
        
        //物料id
        setValueByImport("materialid", materialId, rowIndex, true);
        //销售单位id
        setValueByImport("unit", unitId, rowIndex , false);
        //指定揉单价
        setValueByImport("isspecifykneadprice", isSpecifyKneadprice, rowIndex , false);
        //揉单价
        setValueByImport("kneadprice", kneadPrice, rowIndex , false);
        //基本单位id
        setValue("baseunit", baseUnitId, rowIndex, false);
        //默认辅单位id
        setValueByImport("assistunitid", assistUnitId, rowIndex, false);
        //订单行类型id
        setValueByImport("orderlinetypeid", orderlineTypeId, rowIndex, true);
        // 2.设置请货渠道
        entryReceiveChannelId = entryReceiveChannelId == null ? this.getF7PKValue("orderchannelid") : entryReceiveChannelId;
        // The receive channel falls back to the order channel when the order channel record has no
        // orderchannel of its own.
        setValueByImport("entryreceivechannelid", entryReceiveChannelId, rowIndex, true);
        setValueByImport("invoicechannelid", invoiceChannelId, rowIndex);
        setValueByImport("paychannelid", payChannelId, rowIndex);
        //请货日期
        setValueByImport("entryrequestdate", entryRequestDate, rowIndex, true);

        // Manual edits clear operation mode, sale attribute and stock type, which depended on the
        // old item. Imports keep the imported values.
        if (!isFromImport()) {
            this.setValue("operationmodeid", null, rowIndex, false);
            this.setValue("saleattrid", null, rowIndex, false);
            this.setValue("stocktype", null, rowIndex, false);
        }
        setIsKneadPrice(rowIndex);
        triggerChangeEvent = true;
    }

    /***
     * 获取字段key
     * 【itemdetail.item item】
     */
    private String getEntityFieldKey(String entityKey, String fieldKey) {
        // Builds a select column with an alias. For entity itemdetail and field item it returns
        // itemdetail.item item, so the query result exposes the column as item.
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }

    /***
     * 查询商品的组合数据
     */
    protected DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {
        // Returns one row per combination detail line of each item in itemIds: combination id,
        // parent item, child item, quantity, price percent and auxiliary property. Only
        // combinations with status C and isonsell 1 are included.
        String selectFields = String.join(",", "id", "combitemid", getEntityFieldKey("itemdetail", "item"), getEntityFieldKey("itemdetail", "qty"), getEntityFieldKey("itemdetail", "pricepercent"), getEntityFieldKey("itemdetail", "materialassist"));
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));
        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }

    /***
     * 组合商品行字段变更时，同步设置其子项商品行的字段
     * @param key
     * @param rowIndex
     */
    private void setCombineSubItemField(String key, int rowIndex) {
        // After a parent row changes, copies the field to its children or recomputes their prices
        // and discounts. The parent key is the row's id, or the source id on a change bill,
        // compared against each later row's combineparentid. A plain row finds no children.
        switch (key) {
            case "saleattrid":
            case "operationmodeid":
            case "stocktype":
            case "taxrateid":
            case "entryrequestdate":
            case "entryreceivechannelid":
            case "entryreceiveaddressid":
            case "ispresent":
            case "orderlinetypeid":
            case "channelwarehouseid":
            case "ispromotion":
            case "isjoinpromotion":
                // 将父项字段值同步到子项商品行【子项父单据体行id=组合商品行的id】
                int index = 1;
                // Only rows with a positive id can have children. Each matching child receives the
                // parent's current value with events.
                long entryId = getCombineParentId(rowIndex);
                if (entryId > 0) {
                    DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
                    int count = entryColl.size() - rowIndex;
                    for (int i = 1; i < count; i++) {
                        index = rowIndex + i;
                        DynamicObject entryDynObj = getRowInfo("itementry", index);
                        if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                            this.setValue(key, getValue(key, rowIndex), index);
                        }
                    }
                }
                break;
            case "taxprice":
                setSubItemTaxPrice(rowIndex);
                break;
            case "approveqty":
            case "pricediscount":
                setSubItemPriceDiscount(getModel().getEntryEntity("itementry"), getCombineParentId(rowIndex), rowIndex);
                break;
            case "promotiondiscount":
                setSubItemPromotionDiscount(getModel().getEntryEntity("itementry"), getCombineParentId(rowIndex), rowIndex);
                break;
            default:
                break;
        }
    }

    /***
     * 设置子项商品【含税单价】
     * @param rowIndex
     */
    private void setSubItemTaxPrice(int rowIndex) {
        // Child tax price = parent tax price × price percent / 100 / child quantity, at 10
        // decimals. Parent 100, percent 30 and quantity 2 give 100 × 0.30 / 2 = 15. A child with
        // quantity 0 gets 0. Division by 100 always terminates, so it needs no scale. The price
        // discount is split afterward.
        long entryId = getCombineParentId(rowIndex);
        if (entryId > 0) {
            int index = 1;
            DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
            int count = entryColl.size() - rowIndex;
            for (int i = 1; i < count; i++) {
                index = rowIndex + i;
                DynamicObject entryDynObj = getRowInfo("itementry", index);
                if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                    BigDecimal taxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
                    BigDecimal pricePercent = BigDecimalUtil.toBigDecimal(getValue("pricepercent", index));
                    BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
                    // 子项【含税单价】= ( 父项【含税单价】* [子项【比例%】/ 100 ] ) / 子项【数量】
                    BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO
                            : taxPrice.multiply(pricePercent.divide(BigDecimalConstants.ONEHUNDRED)).divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                    setValue("taxprice", subTaxPrice, index);
                }
            }
            setSubItemPriceDiscount(entryColl, entryId, rowIndex);
        }
    }

    /***
     * 设置子项商品【调价额】
     * @param entryColl
     * @param combineParentId
     * @param rowIndex
     */
    private void setSubItemPriceDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        // Splits the parent's price discount over its children in proportion to each child's tax
        // price × quantity, then turns each share into a per-unit value. Children are sorted by
        // tax price, and the last (highest) takes the remainder, so the shares add up to the
        // parent's discount.
        if (combineParentId > 0) {
            BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(getValue("pricediscount", rowIndex));
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")).collect(Collectors.toList());
            int count = 1;
            // 按含税单价排序【最后一个子项商品行的调价=父项的调价-其他子项调价之和】
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            // Example: discount 10, child A at price 3 and quantity 1, child B at 7 and quantity
            // 1. A gets 10 × 3 / 10 = 3 and B gets 10 − 3 = 7, each then divided by its quantity
            // of 1.
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount = null;
                if (count == subEntryDynObjList.size()) {
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }

                // 按子项数量折算为单位调价额
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
                // A child with quantity 0 gets 0. pricediscount and oldpricediscount are both set,
                // so a later promotion cancel restores the split value.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subPriceDiscount.divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                setValue("pricediscount", subPriceDiscount, index);
                setValue("oldpricediscount", subPriceDiscount, index);
                count++;
            }
        }
    }

    /***
     * 计算子项商品【调价额】
     * @param entryColl
     * @param priceDiscount
     * @param combineParentId
     * @param index
     * @return
     */
    private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl, BigDecimal priceDiscount, long combineParentId, int index) {
        // 父项的总金额 = 各子项金额【含税单价*数量】之和
        BigDecimal sumTaxPrice = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 父项的子项金额 = 子项金额【含税单价*数量】
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
        // Share = parent discount × child amount / sum of child amounts, at 10 decimals. It is 0
        // when the sum is 0.
        BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", index)).multiply(subItemQty);
        // 子项【调价额】=父项的【调价额】* (子项金额 / 父项的总金额)】
        return BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ? BigDecimal.ZERO : subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, BigDecimal.ROUND_HALF_UP);
    }

    /***
     * 设置子项商品【促销优惠分摊】
     * @param entryColl
     * @param combineParentId
     * @param rowIndex
     */
    private void setSubItemPromotionDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        // Splits the parent's promotion discount over its children by tax price × approved
        // quantity, rounded to the currency's amount precision. Sorted by taxamount, the last
        // child takes the remainder. Discount 9.99 at precision 2 over amounts 100 and 200 gives
        // 3.33, then 9.99 − 3.33 = 6.66.
        if (combineParentId > 0) {
            BigDecimal promotionDiscount = BigDecimalUtil.toBigDecimal(getValue("promotiondiscount", rowIndex));
            BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
            int amountPrecision = getAmtPrecision();
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")).collect(Collectors.toList());
            int count = 1;
            // 按价税合计排序【最后一个子项商品行的促销优惠分摊=父项的促销优惠分摊-其他子项分摊之和】
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxamount"))).collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPromotionDiscount = null;
                // count++ compares before incrementing, so the remainder branch runs exactly on
                // the last child of the sorted list.
                if (count++ == subEntryDynObjList.size()) {
                    subPromotionDiscount = promotionDiscount.subtract(sumSubPromotionDiscount);
                    setValue("promotiondiscount", subPromotionDiscount, index);
                } else {
                    subPromotionDiscount = getSubPromotionDiscountAmount(entryColl, promotionDiscount, combineParentId, index, amountPrecision);
                    setValue("promotiondiscount", subPromotionDiscount, index);
                    sumSubPromotionDiscount = sumSubPromotionDiscount.add(subPromotionDiscount);
                }
            }
        }
    }

    /***
     * 获取子项商品【促销优惠分摊】
     * @param entryColl
     * @param parentAmount
     * @param combineParentId
     * @param index
     * @param amountPrecision
     * @return
     */
    private BigDecimal getSubPromotionDiscountAmount(DynamicObjectCollection entryColl, BigDecimal parentAmount, long combineParentId, int index, int amountPrecision) {
        // 父项的总金额 = 各子项金额【含税单价*目标数量】之和
        BigDecimal sumTaxAmount = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("approveqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 父项的子项金额 = 子项金额【含税单价*目标数量】
        BigDecimal subTaxAmount = BigDecimalUtil.toBigDecimal(getValue("taxprice", index)).multiply(BigDecimalUtil.toBigDecimal(getValue("approveqty", index)));
        // 子项【促销优惠分摊】=父项的【促销优惠分摊】* (子项金额 / 父项的总金额)】
        return BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO : subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, BigDecimal.ROUND_HALF_UP);
    }

	/**
	 * 本次使用金额变更
	 */
	private void usedAmountChange(Object oldValue, int rowIndex) {
		// Validates a new used amount on a rebate row, derives actualusedamount = usedamount −
		// closeusedamount, and refreshes the received and unreceived totals. A refused amount is
		// put back to the old value without events.
		DynamicObject receiptOffsetDynObj = getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
		String typeStr = "";
		if(receiptOffsetDynObj != null) {
			typeStr = receiptOffsetDynObj.getString("type");
		}
		boolean isChangeBill = "ocbsoc_xsaleorder".equals(getModel().getDataEntity().getDataEntityType().getName());
		// 非手工调整类型的不能输入负数
		if(!"3".equals(typeStr) && !isChangeBill) {
			// Negative amounts are allowed only for offset type 3 and on change bills.
			BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(getValue("usedamount", rowIndex));
			if(usedAmount.compareTo(BigDecimal.ZERO) < 0) {
				this.setValue("usedamount", oldValue, rowIndex, false);
				getView().showTipNotification(ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。",
						"SaleOrderEdit_9", "occ-ocbsoc-formplugin", new Object[0]));
				return;
			}
		}
		// 使用金额不能大于账户余额
		if("1".equals(typeStr)) {
			// For offset type 1 the amount may not exceed the available balance. On a change bill
			// it is negative, so its absolute value is compared; balance 100 with -120 fails
			// because 120 > 100.
			BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(getValue("usedamount", rowIndex));
			BigDecimal availableBalanceAmount = BigDecimalUtil.toBigDecimal(getValue("availablebalance", rowIndex));
			if(isChangeBill) {
				usedAmount = usedAmount.abs();  // 改单上的使用金额是负数
			}
			if(usedAmount.compareTo(availableBalanceAmount) > 0) {
				this.setValue("usedamount", oldValue, rowIndex, false);
				getView().showTipNotification(ResManager.loadKDString("本次使用金额不能大于当前账户余额。",
						"SaleOrderEdit_37", "occ-ocbsoc-formplugin", new Object[0]));
				return;
			}
		}
		
		BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(getValue("usedamount", rowIndex));
		BigDecimal closeUsedAmount = BigDecimalUtil.toBigDecimal(getValue("closeusedamount", rowIndex));
		// Example: used 80 with 30 closed gives an actual used amount of 50.
		setValue("actualusedamount", usedAmount.subtract(closeUsedAmount), rowIndex);
		this.calculateSumUnRecAmount();
	}

	/**
	 * 计算已收款金额和未收款金额
	 */
	private void calculateSumUnRecAmount() {
		// sumrecamount = used amounts of rows not of type 3 minus those of type 3, and
		// sumunrecamount = sumreceivableamount − sumrecamount. Rows of 100 (type 1) and 20 (type
		// 3) with receivable 500 give 80 received and 420 unreceived.
		DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
		// 已使用金额 改单上的金额是负值，手工调整扣减掉
		BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj -> !"3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
				.map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
		BigDecimal manualUsedAmount = recEntryColl.stream().filter(obj -> "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
				.map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add).negate();
		sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
		// 应收款金额
		BigDecimal sumReceivableAmount = new BigDecimal(getValue("sumreceivableamount").toString());
		// The receivable total is read through toString, so sumreceivableamount must hold a value
		// when this runs.
		this.setValue("sumrecamount", sumUsedAmount);
		this.setValue("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
	}

	/**
	 * 更新明细的收货地址
	 * @param rowIndex
	 */
	private void entryReceiveaddressChange(int rowIndex) {
		// Copies contact, phone, region and detail address from the chosen address, or clears them
		// when it is removed, then rematches inventory for the row.
		DynamicObject receiveAddressDynObj = getEntryF7Value("itementry", "entryreceiveaddressid", rowIndex);
		setValue("entrycontactname", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("contactname"), rowIndex);
		setValue("entrytelephone", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("telephone"), rowIndex);
		setValue("entryaddressid", receiveAddressDynObj == null ? null : receiveAddressDynObj.get("address"), rowIndex);
		setValue("entrydetailaddress", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("address2"), rowIndex);

		inventoryMatchByFieldKey("entryreceiveaddressid", rowIndex);
	}

	/**
	 * 计量单位变更
	 * @param index
	 * @param key
	 * @param oldUnit
	 */
	private void unitChanged(int index, String key, Object oldUnit) {
		// An emptied unit is put back to the old one. A new unit recomputes approved and request
		// quantities while events are paused.
		DynamicObject rowInfo = getRowInfo("itementry", index);
		DynamicObject unit = rowInfo.getDynamicObject("unit");
		if (unit == null) {
			setValue(key, oldUnit, index);
			unit = rowInfo.getDynamicObject("unit");
		} else {
			// Events are paused so the quantity writes do not loop back into the unit and quantity
			// cases.
			this.triggerChangeEvent = false;
			this.getAlgorithm().calQtysByApproveQty(index);
			this.getAlgorithm().calQtysByReqQty(index);

			this.triggerChangeEvent = true;
		}

		DynamicObjectCollection deliveryEntryColl = getModel().getEntryEntity("subentryentity");
		if(!CommonUtils.isNull(deliveryEntryColl)) {
			for(DynamicObject entry : deliveryEntryColl) {
				// Every delivery plan row gets this row's unit, and its base quantity from its own
				// quantity in that unit.
				entry.set("sub_unitid", unit);
				this.getAlgorithm().calQtysBySubQty(entry);
			}
			getView().updateView("subentryentity");
		}
	}

	/**
	 * 批准数量变更
	 * @param rowIndex
	 */
	private void approveQtyChange(int rowIndex) {
		// Recomputes the row's quantities, copies approveqty to reqqty on valet orders, rematches
		// inventory, then scales every child. Child approveqty = parent approveqty × subitemqty;
		// parent 5 with subitemqty 2 gives 10. All children's shortage messages are shown in one
		// dialog.
		this.triggerChangeEvent = false;
		this.getAlgorithm().calQtysByApproveQty(rowIndex);
		this.triggerChangeEvent = true;
		// 代客下单时请求数量和批准数量相等
		Object valetOrder = getValue("isvaletorder");
		// On valet orders the requested quantity always equals the approved quantity.
		if("1".equals(valetOrder)) {
			setValueByImport("reqqty", getValue("approveqty", rowIndex), rowIndex);
		}
		
		// 判断是否是可揉码物料
		setIsKneadPrice(rowIndex);
		// 库存匹配
		inventoryMatchByFieldKey("approveqty", rowIndex);

		// 同步更新组合子件的批准数量和金额
		long entryId = this.getCombineParentId(rowIndex);
		int index = 1;
		DynamicObjectCollection entryColl = getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
		StringBuilder strBuilder = new StringBuilder();
		int count = entryColl.size() - rowIndex;
		for(int i=1;i<count;i++){
			index = rowIndex + i;
			DynamicObject entryDynObj = this.getRowInfo("itementry", index);
			// A plain row has entryId 0, and the entryId > 0 check keeps it from matching rows
			// that have no parent.
			if(entryId>0L && entryId == entryDynObj.getLong("combineparentid")){
				BigDecimal approveQty = BigDecimalUtil.toBigDecimal(this.getValue("approveqty",rowIndex));
				BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
				this.setValue("approveqty",approveQty.multiply(subItemQty),index,false);
				this.getAlgorithm().calQtysByApproveQty(index);
				this.triggerChangeEvent = true;
				this.getAlgorithm().calByChange("approveqty",index);
				this.getView().updateView("taxamount",index);
				this.getView().updateView("tax",index);
				this.getView().updateView("amount",index);
				this.getView().updateView("discountamount",index);
				this.getView().updateView("standardamount",index);
				this.getView().updateView("actualtaxamount",index);
				this.setStandardAmount(index);
				strBuilder.append(this.inventoryMatch(index));
				this.setValue("reqqty", getValue("approveqty", index), index);
				// 判断是否是可揉码物料
				setIsKneadPrice(index);
			}
		}
		if(strBuilder.length()>0){
			getView().showMessage(strBuilder.toString());
		}
	}

	/**
	 * 期望到货日期改变
	 * @param requestDate
	 * @param isSubEntity
	 * @param rowIndex
	 */
	private void requestDateChange(Date requestDate, boolean isSubEntity, int rowIndex) {
		// Keeps a request date no earlier than a limit derived from the order date, or today
		// without one, and the supplier's lead time. An earlier date is replaced by the limit; if
		// the limit is the 13th, an entered 12th becomes the 13th. rowIndex -1 means the header
		// date.
		if (requestDate == null) {
			return;
		}
		Date baseDate = getDateFieldValue("orderdate");
		if(baseDate == null) {
			baseDate = DateUtil.getNowDate();
		} else {
			baseDate = DateUtil.formatDate(baseDate);
		}
		int leadTime = 0;
		DynamicObject channelAuthDynObj = this.getF7Value("supplierid");
		if (channelAuthDynObj != null) {
			leadTime = channelAuthDynObj.getInt("leadtime");
		}
		Date limitDate = DateUtil.getNextDate(baseDate, leadTime);
		if (!isVerifyRequestDate(requestDate, limitDate, rowIndex)) {
			requestDate = limitDate;
		}
		// Values are written without events, then triggerChangeEvent is restored. The header date
		// goes to every row and delivery row. A row date goes to the subentryentity rows the model
		// returns.
		if (isSubEntity) {
			setValue("sub_requestdate", requestDate, rowIndex, false);
			triggerChangeEvent = true;
		} else {
			if (rowIndex < 0) {
				setValue("requestdate", requestDate, false);
				setSubEntityRequestDate(requestDate);
			} else {
				setValue("entryrequestdate", requestDate, rowIndex, false);
				triggerChangeEvent = true;
				setSubEntityFieldValue("sub_requestdate", getValue("entryrequestdate", rowIndex));
			}
		}
	}

	/**
	 * 设置交货计划日期
	 * @param requestDate
	 */
	private void setSubEntityRequestDate(Date requestDate) {
		// Writes the header date to each item row, and directly to each delivery row's data
		// object, then copies the delivery dates into plane_entry.
		DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
		int size = entryColl.size();

		for(int i=0;i<size;i++) {
			setValue("entryrequestdate", requestDate, i, false);
			DynamicObjectCollection deliverEntryColl = entryColl.get(i).getDynamicObjectCollection("subentryentity");
			for(DynamicObject deliverEntryDynObj : deliverEntryColl) {
				deliverEntryDynObj.set("sub_requestdate", requestDate);
			}
		}
		this.triggerChangeEvent = true;
		this.updateViewPlanEntity(new String[]{"sub_requestdate"}, false);
	}

	/**
	 * 校验期望到货日期不早于最早到货日期，不通过时提示或缓存提示信息
	 */
	private boolean isVerifyRequestDate(Date requestDate, Date limitDate, int rowIndex) {
		// Returns false when the date is before the limit. A user edit shows the message at once.
		// During automatic edits, messages are appended to the page cache, separated by new lines,
		// and shown together when autoedititementry is reset.
		if (requestDate.before(limitDate)) {
			String date = DateUtil.getDateFormat(limitDate);
			String msg = MessageFormat.format(ResManager.loadKDString("分录序号为“{0}”中的期望到货日期不能早于{1}。",
					"SaleOrderEdit_38", "occ-ocbsoc-formplugin", new Object[0]), rowIndex + 1, date);
			if(rowIndex == -1) {
				msg = MessageFormat.format(ResManager.loadKDString("期望到货日期不能早于{0}。",
						"SaleOrderEdit_39", "occ-ocbsoc-formplugin", new Object[0]), date);
			}
			boolean autoEdit = getBooleanValue("autoedititementry");
			if (!autoEdit) {
				getView().showTipNotification(msg);
			} else {
				String msgStr = getPageCache().get("autoEditEntryRequestDate");
				if(CommonUtils.isNull(msgStr)) {
					getPageCache().put("autoEditEntryRequestDate", msg);
				} else {
					getPageCache().put("autoEditEntryRequestDate", String.join("\n", msgStr, msg));
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * 设置订单类型的参数
	 */
	private void setBillParameters() {
		// Reads the bill type from the bill's own type field and applies its parameters.
		long billTypeId = DynamicObjectUtils.getPkValue(getF7Value(this.getBillTypeIdKey()));
		setBillParametersByBillTypeId(billTypeId);
	}

	/**
	 * 设置订单类型的参数
	 * @param billTypeId
	 */
	private void setBillParametersByBillTypeId(long billTypeId) {
		// Reads the bill type parameters: business type, trade type, customer owner and account
		// use model. Without a bill type or parameters, the defaults are A, empty and A. Customer
		// owner B gives supply relation B, anything else A.
		String customerOwner = "A";
		String tradeType = "";
		String accountUseModel = "A";  // 账户使用模式
		if (billTypeId > 0L) {
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants(
					"ocbsoc_saleorder", billTypeId);
			if (billTypeParam != null) {
				DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
				if(businesstype != null) {
					setValue("businesstypeid", businesstype.getPkValue());
				}
				tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
				customerOwner = DynamicObjectUtils.getString(billTypeParam, "customerowner");
				accountUseModel = DynamicObjectUtils.getString(billTypeParam, "accountusemodel");
			}
		}
		setValue("pursalemodel", tradeType);
		setValue("accountusemodel", accountUseModel);
		// Customer owner is compared case-insensitively, so b counts as B.
		if ("B".equalsIgnoreCase(customerOwner)) {
			setValue("supplyrelation", "B");
		} else {
			setValue("supplyrelation", "A");
		}
		// 根据供货关系设置发货类型的可见性和默认值
		Object supplyRelation = this.getValue("supplyrelation");
		this.setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
		// Imports keep their own line types. Other callers reset line types for relation B.
		boolean isFromImport = this.isFromImport();
		if(!isFromImport) {
			this.setOrderLineTypeBySupplyRelation(supplyRelation);
		}
	}

	/**
	 * 根据供货关系设置明细的默认发货类型
	 * @param supplyRelation
	 */
	private void setOrderLineTypeBySupplyRelation(Object supplyRelation) {
		// Only relation B rewrites line types. Relation A leaves the rows' line types as they are.
		if("B".equals(supplyRelation)) {
			DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
			int size = itemEntryColl.size();
			for(int i=0;i<size;i++) {
				setValue("orderlinetypeid", 1275450144497713152L, i);
			}
		}
	}

	/**
	 * 根据供货关系和账户使用模式确定发货类型是否可见
	 * @param supplyRelation
	 */
	private void setOrderLineTypeVisibleBySupplyRelation(Object supplyRelation) {
		// Relation B hides the line type column. Otherwise it is shown, unless account use model
		// is B, in which case its visibility is left unchanged.
		if("B".equals(supplyRelation)) {
			setDisVisible(new String[]{"orderlinetypeid"});
		} else {
			if(!"B".equals(this.getValue("accountusemodel"))) {
				setVisible(new String[]{"orderlinetypeid"});
			}
		}
	}

	/**
	 * 根据本位币、结算币和汇率表设置汇率
	 */
	private void changeExchangeRate() {
		// Needs base currency, settle currency and rate table, and changes nothing if one is
		// missing. Equal currencies force rate 1 and lock the field. Otherwise the table is
		// queried for the rate date, and a missing rate clears the field with a message.
		DynamicObject baseCurDynObj = getF7Value("basecurrencyid");
		DynamicObject settleCurDynObj = getF7Value("settlecurrencyid");
		Date exrateDate = (Date)getValue("exratedate");
		DynamicObject exratetable = getF7Value("exchangeratetable");
		if (baseCurDynObj != null && settleCurDynObj != null && exratetable != null) {
			if (baseCurDynObj.getPkValue().equals(settleCurDynObj.getPkValue())) {
				setValue("exchangerate", BigDecimal.ONE);
				getView().setEnable(Boolean.FALSE, new String[]{"exchangerate"});
			} else {
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(
						exratetable.getLong("id"),
						settleCurDynObj.getLong("id"),
						baseCurDynObj.getLong("id"),
						exrateDate);
				if (exchangeRate == null) {
					setValue("exchangerate", null);
					getView().showMessage(ResManager.loadKDString("系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率。",
							"SaleOrderEdit_13", "occ-ocbsoc-formplugin", new Object[0]));
				} else {
					setValue("exchangerate", exchangeRate);
				}
				getView().setEnable(Boolean.TRUE, new String[]{"exchangerate"});
			}
		}
	}

	/**
	 * 销售组织变更
	 */
	protected void saleOrgChanged() {
		// The settlement organization follows the sale organization, and setSettleOrg then
		// refreshes the rate data.
		setSettleOrg(this.getF7Value("saleorgid"));
	}

	/**
	 * 根据渠道带出结算币
	 */
	private void setSettleCurrency() {
		// The settlement currency follows the order channel's currency, or is cleared without a
		// channel.
		DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
		if (orderChannelDynObj != null) {
			Object settleCurrencyId = DynamicObjectUtils.getPkId(orderChannelDynObj, "currency");
			this.setValueByImport("settlecurrencyid", settleCurrencyId);
		} else {
			setValue("settlecurrencyid", null);
		}
	}

	/**
	 * 订货渠道变更
	 */
	protected void orderChannelChanged() {
		// 清空供应商
		this.setValue("supplierid", null, false);
		// Resets everything derived from the order channel. The supplier is cleared first, so
		// setSupplier picks a new default. Then come bill type, currency, pay type, date, saler,
		// department, customer, rebate and business channels, vehicle, row channels, balance and
		// price channels and quantity control.
		this.triggerChangeEvent = true;
		// 单据类型、供应商
		this.setBillTypeByOrderChannel();
		this.setSupplier();

		this.setSettleCurrency();
		// 默认结算方式
		initPayType();
		// 默认期望到货日期
		initDefaultArrivalDate();
		// 带出业务员
		initDefaultSaler();
		// 带出业务部门
		this.initDefaultDepartment();
		// 客户
		DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
		long customerId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer");
		setValue("customerid", customerId > 0L? customerId : null);
		// 带出业务员、业务部门
		List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
		// The first sales organization record of the channel overrides the saler and department
		// set just before it.
		if(!CommonUtils.isNull(channelSaleOrgInfoList)){
			DynamicObject dynObj = channelSaleOrgInfoList.get(0);
			setValueByImport("salerid",DynamicObjectUtils.getPkValue(dynObj,"saler"));
			setValueByImport("departmentid",DynamicObjectUtils.getPkValue(dynObj,"department"));
		}
		// 返利渠道、业务渠道
		long rebateChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel");
		long businessChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel");
		Object orderChannelId = this.getF7PKValue("orderchannelid");
		setValueByImport("rebatechannelid", rebateChannelId > 0 ? rebateChannelId : orderChannelId);
		setValueByImport("businesschannelid", businessChannelId > 0 ? businessChannelId : orderChannelId);
		// 车型
		long channelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
		Object vehicleid = null;
		if(channelId > 0L) {
			List<Long> vehicleIdList = SaleOrderBusinessHelper.queryVehicle(channelId).get(channelId);
			if(!CollectionUtils.isEmpty(vehicleIdList)) {
				vehicleid = vehicleIdList.get(0);
			}
		}
		setValueByImport("vehicleid", vehicleid);
		//收货渠道、开票渠道、付款渠道
		int size = getModel().getEntryRowCount("itementry");
		// 渠道信息
		long receiveChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "orderchannel");
		// Each item row gets the new channels and the header date, and its existing delivery rows
		// are refreshed from the row.
		for(int i=0;i<size;i++) {
			setValueByImport("entryreceivechannelid", receiveChannelId > 0 ? receiveChannelId : orderChannelId, i);
			setValueByImport("invoicechannelid", DynamicObjectUtils.getObjectLong(orderChannelDynObj, "balancechannel"), i);
			setValueByImport("paychannelid", DynamicObjectUtils.getObjectLong(orderChannelDynObj, "paychannel"), i);
			// 到货日期
			setValueByImport("entryrequestdate", this.getDateFieldValue("requestdate"), i);
			DynamicObject itemEntryDynObj = this.getRowInfo("itementry", i);
			DynamicObjectCollection planSubEntryColl = itemEntryDynObj.getDynamicObjectCollection("subentryentity");
			if(!CommonUtils.isNull(planSubEntryColl)) {
				for(DynamicObject planEntryDynObj : planSubEntryColl) {
					this.setSubRowInfo(planEntryDynObj, itemEntryDynObj);
				}
			}
		}
		// 结算渠道
		long balanceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel");
		// The balance and price channels fall back to the order channel when the channel record
		// leaves them empty.
		setValueByImport("balancechannelid", balanceChannelId > 0 ? balanceChannelId : orderChannelId);
		//价格渠道
		long priceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel");
		setValueByImport("pricechannelid", priceChannelId > 0 ? priceChannelId : orderChannelId);
	    // 是否管控订货数量
		setValueByImport("iscontrolorderqty",DynamicObjectUtils.getBoolean(orderChannelDynObj,"iscontrolorderqty"));
		// 清空发票领票人
		this.setValue("invoeicetakerid", null);
	}

	/**
	 * 根据收货渠道设置明细的默认收货地址
	 * @param receiveChannelId
	 * @param rowIndex
	 */
	protected void setDefaultChannelAddress(Object receiveChannelId, int rowIndex) {
		// Loads the receive channel's default address through the helper, which uses the page
		// cache. Without one, all address fields are cleared. The address id is set with events,
		// and the contact, phone and address are then written from the same map.
		Map<Object, Object> receiveAddressDynObjMap = SaleOrderBusinessHelper.getDefaultChannelAddress(receiveChannelId == null ? 0L : (long)receiveChannelId, this.getPageCache());
		setValue("entryreceiveaddressid", receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("id"), rowIndex, true);
		setValue("entrycontactname", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("contactname"), rowIndex);
		setValue("entrytelephone", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("telephone"), rowIndex);
		setValue("entryaddressid", receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("address"), rowIndex);
		setValue("entrydetailaddress", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("address2"), rowIndex);
	}

	/**
	 * 默认结算方式
	 */
	private void initPayType() {
		// Suppliers flagged onlycash force the cash-only pay type. Otherwise the order channel's
		// pay type is used, or charge sales when it is empty.
		DynamicObject authDynObj = getF7Value("supplierid");

		if (authDynObj != null && authDynObj.getBoolean("onlycash")) {
			setValue("paytype", PayTypeEnum.ONLY_CASH.getFlagStr());
		} else {
			// 由订货渠道带出付款方式
			String payType = DynamicObjectUtils.getString(this.getF7Value("orderchannelid"), "paytype");
			if(StringUtils.isEmpty(payType)) {
				payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
			}
			setValue("paytype", payType);
		}
	}

	/**
	 * 默认期望到货日期
	 */
	private void initDefaultArrivalDate() {
		// 按供应商的发货提前期计算期望到货日期
		DynamicObject channelAuthDynObj = getF7Value("supplierid");
		// The request date is derived from the order date, or today without one, and the
		// supplier's lead time, which is the same limit requestDateChange enforces.
		int leadTime = 0;
		if (channelAuthDynObj != null) {
			leadTime = channelAuthDynObj.getInt("leadtime");
		}
		Date baseDate = getDateFieldValue("orderdate");
		if(baseDate == null) {
			baseDate = DateUtil.getNowDate();
		} else {
			baseDate = DateUtil.formatDate(baseDate);
		}
		// setValueByImport keeps an imported request date and sets the computed one otherwise.
		Date arrivalDate = DateUtil.getNextDate(baseDate, leadTime);
		setValueByImport("requestdate", arrivalDate);
	}

	/**
	 * 默认业务员
	 */
	private void initDefaultSaler() {
		// Takes the first saler the helper returns for the order and sale channels, or none if the
		// list is empty.
		List<Object> salers = CustomerSalerUtil.queryCustomerSalerPK(this.getF7PKValue("orderchannelid"),
					   										   this.getF7PKValue("salechannelid"));
		// 单选取第一个
		Object obj = salers.isEmpty() ? null : salers.get(0);
		setValueByImport("salerid", obj);
	}

    /**
     * The department is the saler's default admin organization. Without a saler, it is cleared.
     */
    private void initDefaultDepartment() {
        //初始化部门
        Object salerid = this.getF7PKValue("salerid");
        if (salerid != null) {
            setValueByImport("departmentid", UserUtil.getDefaultAdminOrgID(salerid));
        }
        else {
            this.setValue("departmentid", null);
        }
    }

    /**
     * Picks the bill type from the order channel's default order bill type when its customer owner
     * matches the supply relation (A with A, B with B), or when the form was opened with
     * billtypedata ocbsoc_saleorder_pos or ocbsoc_saleorder_all.
     */
    protected void setBillTypeByOrderChannel() {
        //设置单据类型
        String customerOwner = "A";
        DynamicObject orderchannelDynObj = this.getF7Value("orderchannelid");
        boolean isFromImport = isFromImport();
        long orderBillTypeId = DynamicObjectUtils.getPkValue(orderchannelDynObj, "orderbilltype");
        Object supplyRelation = this.getModel().getValue("supplyrelation");
        boolean billtypeFlag = true;//单据类型标识
        String billtype = CommonUtils.getStringCustomParamValue(this.getView(), "billtypedata");
        if (orderBillTypeId > 0L) {
            DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", orderBillTypeId);
            customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner))
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))
                    || "ocbsoc_saleorder_pos".equals(billtype) || "ocbsoc_saleorder_all".equals(billtype)) {
                this.setValue("billtypedata", orderBillTypeId);
                billtypeFlag = false;
            }
        }
        // If no bill type was picked and billtypedata is still empty, 100000 is used, or 100004
        // for relation B.
        if (billtypeFlag && this.getF7PKValue("billtypedata") == null) {
            long billTypeId = 100000L;
            if ("B".equals(supplyRelation)) {
                billTypeId = 100004L;
            }
            this.setValue("billtypedata", billTypeId);
        }
        this.triggerChangeEvent = true;

        // For the pos and all forms, the supply relation follows the bill type's customer owner
        // instead of the other way round.
        if ("ocbsoc_saleorder_pos".equals(billtype) || "ocbsoc_saleorder_all".equals(billtype)) {
            if ("B".equalsIgnoreCase(customerOwner)) {
                this.setValue("supplyrelation", "B");
            }else {
                this.setValue("supplyrelation", "A");
            }
        }

        // Imports keep an imported bill type, or take the channel's, and then apply its
        // parameters.
        if (isFromImport) {
            if (getValue(getBillTypeIdKey()) == null) {
                setValue(getBillTypeIdKey(), orderBillTypeId);
            }
            else {
                setValue("billtypedata", getValue(getBillTypeIdKey()));
            }
            setBillParameters();
        }
        setBillTypeEnable();
    }

    /**
     * 控制单据类型是否可录入
     */
    private void setBillTypeEnable() {
        // Order control type B on the channel locks both bill type fields; other types unlock
        // them.
        String controlType = DynamicObjectUtils.getString(getF7Value("orderchannelid"), "ordercontroltype");
        if ("B".equals(controlType)) {
            setUnEnable(new String[]{"billtypeid", "billtypedata"});
        }
        else {
            setEnable(new String[]{"billtypeid", "billtypedata"});
        }
    }
    
    /**
     * 获取销售组织对应公司作为结算组织
     */
    private void setSettleOrg(DynamicObject saleOrgDynObj) {
        // The settlement organization is the company the org service returns for the sale
        // organization, or empty. The rate data is refreshed afterward.
        Object settleorgId = null;
        if(saleOrgDynObj != null) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"), Boolean.FALSE, Boolean.TRUE);
            if(!CollectionUtils.isEmpty(map)) {
                settleorgId = map.get("id");
            }
        }
        this.setValueByImport("settleorgid", settleorgId);
        setExRateTable();
    }
    
    /**
     * 根据结算组织设置汇率表、汇率和本位币
     */
    private void setExRateTable() {
        // The rate table and base currency come from the settlement organization's accounting
        // setup, and the rate is computed for the order date. Zero ids are written as empty.
        DynamicObject settleOrgDynObj = this.getF7Value("settleorgid");
        long exratetableId = 0L, baseCurrencyId = 0L;
        //获取结算组织综合配置中的汇率表、本位币
        DynamicObject accountingSysDynObj = SaleOrderBusinessHelper
                .getAccountingSysbase(DynamicObjectUtils.getPkValue(settleOrgDynObj));
        if(accountingSysDynObj != null) {
            exratetableId = accountingSysDynObj.getLong("exratetable");
            baseCurrencyId = accountingSysDynObj.getLong("basecurrrency");
        }
        
        long settleCurId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        //获取汇率
        BigDecimal exchangeRate = SaleOrderBusinessHelper.getExchangeRate(settleCurId, baseCurrencyId,
                exratetableId, this.getDateFieldValue("orderdate"));
        this.setValueByImport("exchangeratetable", (exratetableId > 0L ? exratetableId : null));
        this.setValueByImport("exchangerate", exchangeRate);
        this.setValueByImport("basecurrencyid", (baseCurrencyId > 0L ? baseCurrencyId : null));

        //是否启用汇率控件
        exChangeRateEnable();
    }

    //是否启用汇率控件
    private void exChangeRateEnable(){
        // The rate field is editable only when the settle currency differs from the base currency,
        // or is empty. Equal currencies lock it, since the rate is then 1.
        Object baseCurrencyId = getF7PKValue("basecurrencyid");
        Object settleCurrencyId = getF7PKValue("settlecurrencyid");
        boolean enable = false;
        if(settleCurrencyId!=null && settleCurrencyId.equals(baseCurrencyId)){
            enable = true;
        }
        this.getView().setEnable(!enable, "exchangerate");
    }
    
    /**
     * Applies the promotion lock to every item row by its seq.
     */
    private void setPromotionEntityEnable() {
        DynamicObjectCollection itemEntityColl = this.getModel().getEntryEntity("itementry");
        for (DynamicObject itemEntryDynObj : itemEntityColl) {
            setPromotionEntryEnable(itemEntryDynObj.getInt("seq") - 1);
        }
    }
    
    /**
     * Promotion rows lock item, quantity, unit, price and tax fields, which come from the
     * promotion. Other rows are unlocked.
     */
    private void setPromotionEntryEnable(int rowIndex) {
        boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        this.getView().setEnable(!isPromotionEntry, rowIndex, new String[]{"ispresent", "itemid", "auxptyid", "saleattrid",
                "stocktype", "unit", "approveqty", "reqqty", "approveassistqty", "assistreqqty", "price", "taxprice",
                "taxrateid", "pricediscount"});

    }
    
    /**
     * 校验商品是否录入
     */
    private boolean verifyItem(int rowIndex) {
        // Unit lookups need an item first, and this shows a notice when the row has none.
        Object itemId = this.getEntryF7PKValue("itementry", "itemid", rowIndex);
        if (itemId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商品。", "SaleOrderEdit_14",
                    "occ-ocbsoc-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验销售组织是否录入
     */
    private boolean verifySaleOrg() {
        // Settlement organization lookups need a sale organization first.
        DynamicObject saleOrgDynObj = this.getF7Value("saleorgid");
        if (saleOrgDynObj == null) {

            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售组织。", "SaleOrderEdit_0",
                    "occ-ocbsoc-formplugin", new Object[0]));

            return false;
        }
        return true;
    }
    
    /**
     * 下单渠道
     */
    private QFilter getOrderChannelFilter() {
        // Order channels allowed for the sale organization, combined with the common owner filter.
        // When there are none, id = 0 matches nothing.
        Object saleOrgId = this.getF7PKValue("saleorgid");
        //查询组织对应的下单渠道，如果下单渠道不为空
        Set<Long> channelIdSet = SaleOrderUtil.getOrderChannelIdBySaleOrg(saleOrgId);
        if(!CommonUtils.isNull(channelIdSet)) {
            QFilter filter = new QFilter("id", "in", channelIdSet);
            filter = filter.and(getCommonOwnerFitler());
            return filter;
        }
        return new QFilter("id", "=", 0);
    }
    
    /**
     * 收货渠道
     */
    private QFilter getReceiveChannelFilter(DynamicObject orderChannelDynObj) {
        // Receive channels are the union of the order channel, channels sharing its legal channel,
        // its company channel and members, channels authorized for the sale organization and
        // relation, and the user's authorized channels. Returns null without an order channel.
        if(orderChannelDynObj != null) {
            long legalchannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "legalchannel");
            //下单渠道作为收货渠道
            QFilter filter = new QFilter("id", "=", orderChannelDynObj.getPkValue());
            if(legalchannelId > 0L) {
                filter = filter.or(new QFilter("legalchannel", "=", legalchannelId));
            }
            //公司渠道为当前下单公司渠道
            long companychannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "companychannel");
            if(companychannelId > 0L) {
                filter = filter.or(new QFilter("id", "=", companychannelId)).or(new QFilter("companychannel", "=", companychannelId));
            }
            //获取渠道授权数据
            String relation = "A";
            // The relation defaults to A when supplyrelation is empty.
            if(StringUtils.isNotNull(this.getValue("supplyrelation"))) {
                relation = this.getValue("supplyrelation").toString();
            }
            long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
            long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"));
            long orderChannelId = orderChannelDynObj.getLong("id");
            DynamicObjectCollection channelAuthColl = SaleOrderUtil.getChannelAuthColl(saleOrgId, orderChannelId,
                    saleChannelId, relation);
            if(!CommonUtils.isNull(channelAuthColl)) {
                filter = filter.or(new QFilter("id", "in", channelAuthColl.stream().map(obj->obj.getLong("id")).collect(Collectors.toSet())));
            }
            //获取用户渠道集合
            List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
            if(!CommonUtils.isNull(channelIdList)) {
                filter = filter.or(new QFilter("id", "in", channelIdList));
            }
            return filter;
        }
        return null;
    }

    /**
     * 校验选择的商品明细分录行的必填行
     */
    protected boolean verifyParentEntity() {
        // Requires at least one selected item row. Each must have a unit, a non-zero approved
        // quantity and an item, and none may be a combination item. Failures list the 1-based row
        // numbers in a dialog.
        int[] selectMaterialRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
        if (selectMaterialRows == null || selectMaterialRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商品明细分录行。", "SaleOrderEdit_15",
                    "occ-ocbsoc-formplugin", new Object[0]));
            return false;
        }
        IDataModel model = this.getModel();
        List<Integer> rowIndexList = new ArrayList<>(16);
        List<Integer> combineRowIndexList = new ArrayList<>(16);//组合商品行校验
        for (int i = 0; i < selectMaterialRows.length; i++) {
            int rowIndex = selectMaterialRows[i];
            DynamicObject unit = (DynamicObject) model.getValue("unit", selectMaterialRows[i]);
            BigDecimal qty = BigDecimalUtil.toBigDecimal(model.getValue("approveqty", selectMaterialRows[i]));
            DynamicObject itemDynObj = (DynamicObject) model.getValue("itemid", selectMaterialRows[i]);
            // Row numbers are stored 1-based for the message, so row index 0 is reported as 1.
            if (unit == null || qty == null || BigDecimal.ZERO.compareTo(qty) == 0 || itemDynObj == null) {
                rowIndexList.add(rowIndex + 1);
            }
            // Combination items never get delivery rows, which matches the clearing done in
            // inventoryMatch.
            if(isCombEntry(itemDynObj)) {
                combineRowIndexList.add(rowIndex + 1);
            }
        }
        if (!CommonUtils.isNull(rowIndexList)) {
            String tip = String.format(ResManager.loadKDString("第%1$s行商品明细分录商品编码、计量单位、批准数量存在空值。",
                    "SaleOrderEdit_16", "occ-ocbsoc-formplugin", new Object[0]), rowIndexList);
            this.getView().showConfirm(
                    ResManager.loadKDString("商品编码、计量单位和批准数量存在空值", "SaleOrderEdit_17", "occ-ocbsoc-formplugin",
                            new Object[0]),
                    tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return false;
        }
        
        if(!CommonUtils.isNull(combineRowIndexList)) {
            String tip = String.format(ResManager.loadKDString("第%1$s行商品明细分录中的商品为组合商品，不允许新增交付计划行。", 
                    "SaleOrderEdit_23",  "occ-ocbsoc-formplugin", new Object[0]), combineRowIndexList);
            this.getView().showConfirm(
                    ResManager.loadKDString("组合商品不允许新增交付计划行。", "SaleOrderEdit_24", "occ-ocbsoc-formplugin",
                            new Object[0]),
                    tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return false;
        }
        return true;
    }

    /**
     * 每行自动生成交付计划
     */
    private void autoGendeliverplan() {
        // When any selected row already has delivery rows, asks before regenerating; a Yes reaches
        // createDeliverPlanEntry. Otherwise it generates at once.
        int[] selectMaterialRows = ((EntryGrid)this.getControl("itementry")).getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (selectMaterialRows.length > 0) {
            List<Integer> rowIndexList = new ArrayList<>(16);
            Map<Integer, String> deliverEntryAndMaterialName = getDeliverEntry(dataEntity, selectMaterialRows);
            DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("itementry");
            for (int i = 0; i < selectMaterialRows.length; i++) {
                int rowIndex = selectMaterialRows[i];
                DynamicObject billentry = billentrys.get(rowIndex);
                DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection("subentryentity");
                if (!CommonUtils.isNull(deliverEntry)) {
                    rowIndexList.add(rowIndex + 1);
                }
            }
            if ((!deliverEntryAndMaterialName.isEmpty()) && (!rowIndexList.isEmpty())) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("gendeliverplan", this);
                String tips = String.format(
                        ResManager.loadKDString("商品明细分录第%1$s行已存在交付计划", "SaleOrderEdit_40",
                                "occ-ocbsoc-formplugin", new Object[0]),
                        new Object[] { rowIndexList });
                this.getView().showConfirm(
                        ResManager.loadKDString("分录行商品已经存在交付计划，是否重新生成？", "SaleOrderEdit_41",
                                "occ-ocbsoc-formplugin", new Object[0]),
                        tips, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                createDeliverPlanEntry();
            }
        }
    }

    /**
     * Maps the seq of each selected row that has delivery rows to the row's item text. The caller
     * only tests whether the map is empty.
     */
    private Map<Integer, String> getDeliverEntry(DynamicObject dataEntity, int[] selectRows) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject parent = dataEntity.getDynamicObjectCollection("itementry").get(selectRows[i]);
            DynamicObjectCollection deliverEntry = parent.getDynamicObjectCollection("subentryentity");
            String itemName = parent.getString("itemid");
            int rowInt = parent.getInt("seq");
            if (!CommonUtils.isNull(deliverEntry)) {
                map.put(Integer.valueOf(rowInt), itemName);
            }
        }
        return map;
    }

    /**
     * 按明细行生成交付计划
     */
    private void createDeliverPlanEntry() {
        // Delivery rows come from inventory matching. Each selected row is matched, and all
        // shortage messages are shown together.
        int[] selectRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();

        StringBuilder strBuilder = new StringBuilder();
        int len = selectRows.length;
        for (int i = 0; i < len; i++) {
            strBuilder.append(inventoryMatch(selectRows[i]));
        }
        if (strBuilder.length() > 0) {
            getView().showMessage(strBuilder.toString());
        }
    }
    
    /**
     * Called for each delivery row after inventory matching. It is empty here and protected, so a
     * subclass can fill delivery fields from the parent row.
     */
    protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj, DynamicObject parentEntryDynObj) {
    }

    /**
     * 录入分录行新增后设置交付行值
     */
    private void setNewSubRowInfo(RowDataEntity[] rowDataEntities){
        // A new delivery row gets the focused item row's item, attribute, units and date. Its
        // quantity is what is not yet planned, and it gets a stock organization and warehouse plus
        // the default distribution mode.
        AbstractGrid entry = (AbstractGrid)this.getControl("itementry");
        int focusRow = entry.getEntryState().getFocusRow();
        if(focusRow > -1){
            IDataModel model = this.getModel();
            Object unitId = this.getEntryF7PKValue("itementry", "unit", focusRow);
            Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", focusRow);
            BigDecimal qty = BigDecimalUtil.toBigDecimal(model.getValue("approveqty", focusRow));
            if(unitId != null && baseUnitId != null && rowDataEntities != null && rowDataEntities.length > 0){
                //获取批量新增行的首行
                int rowIndex = rowDataEntities[0].getRowIndex();
                //计算批量可录入的批准数量
                if(rowIndex > -1){
                    // Open quantity = approved quantity minus the delivery rows before the new
                    // row, floored at 0. Approved 10 with rows of 4 and 3 and the new row at index
                    // 2 gives 3. Rows of 6 and 7 give 0.
                    int entryRowCount = model.getEntryRowCount("subentryentity");
                    for (int i = 0; i < entryRowCount-1; i++) {
                        if(rowIndex > i){
                            BigDecimal planQty = BigDecimalUtil.toBigDecimal(model.getValue("sub_qty", i));
                            qty = qty.subtract(planQty);
                        }
                    }
                    if(BigDecimal.ZERO.compareTo(qty) > 0){
                        qty = BigDecimal.ZERO;
                    }
                    
                    //赋值出货视图数据
                    model.setValue("sub_itemid", this.getEntryF7PKValue("itementry", "itemid", focusRow), rowIndex);
                    model.setValue("sub_saleattrid", this.getEntryF7PKValue("itementry", "saleattrid", focusRow), rowIndex);
                    model.setValue("sub_unitid", unitId, rowIndex);
                    model.setValue("sub_baseunitid", baseUnitId, rowIndex);
                    model.setValue("sub_assistunitid", this.getEntryF7PKValue("itementry", "assistunitid", focusRow), rowIndex);
                    model.setValue("sub_qty", qty, rowIndex);
                    model.setValue("sub_requestdate", this.getValue("entryrequestdate", focusRow), rowIndex);
                    //获取首行的交付库存组织、交付仓库默认值
                    long distChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("distributionchannelid"));
                    // A distribution channel supplies the ERP stock organization and warehouse.
                    long stockOrgId = 0L;
                    if(distChannelId > 0L) {
                        DynamicObject defaultDynObj = SaleOrderBusinessHelper.getDefaultChannelWarehouse(distChannelId);
                        stockOrgId = DynamicObjectUtils.getPkValue(defaultDynObj, "erpstockorgid");
                        model.setValue("sub_stockorgid", stockOrgId > 0L ? stockOrgId : null, rowIndex);
                        long warehouseId = DynamicObjectUtils.getPkValue(defaultDynObj, "erpwarehouseid");
                        model.setValue("sub_warehouseid", warehouseId > 0L ? warehouseId : null, rowIndex);
                    }
                    // Without a distribution channel, or when it has no stock organization, the
                    // first organization the helper lists for the sale organization is used and
                    // the warehouse is cleared.
                    long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
                    //stockOrgId为0，或分销渠道为空，则销售组织数据代替
                    if(stockOrgId == 0L && saleOrgId > 0L) {
                        List<Long> orgIdList = OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
                        if(!CommonUtils.isNull(orgIdList)) {
                            model.setValue("sub_stockorgid", orgIdList.get(0), rowIndex);
                        }
                        model.setValue("sub_warehouseid", null, rowIndex);
                    }
                    
                    //配送方式默认值
                    model.setValue("distributionmodeid", 926596971228197888L, rowIndex);
                }
            }
        }
    }
    
    /**
     * 设置单行交付计划
     */
    private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
        // Fills one delivery row from its parent through the helper, then redraws the delivery
        // grid.
        SaleOrderBusinessHelper.setDeliverPlanEntry(planEntryDynObj, parentEntryDynObj);
        this.getView().updateView("subentryentity");
    }
    
    /**
     * 出货视图所有行都设置该字段值
     */
    private void setSubEntityFieldValue(String fieldKey, Object value) {
        // Writes the value with events to each subentryentity row the model returns.
        DynamicObjectCollection planSubEntryColl = this.getModel().getEntryEntity("subentryentity");
        if (!CommonUtils.isNull(planSubEntryColl)) {
            int size = planSubEntryColl.size();
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                this.setValue(fieldKey, value, rowIndex);
            }
        }
    }
    
    /**
     * 查询填充价格/含税净价
     */
    protected void fetchTaxPrice(String key, int rowIndex) {
        // Header keys reprice every item row, and row keys reprice only the changed row. Other
        // keys do nothing.
        switch (key) {
        /** 订货渠道、价格渠道、交易币种、单据日期、价格类型：所有行重新取价 **/
        case "orderchannelid":
        case "pricechannelid": case "settlecurrencyid":
        case "orderdate": case "pricetypeid":
            DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
            int entryCount = itemEntryColl.size();
            for(int index = 0; index < entryCount; index++) {
                fetchTaxPrice(index, entryCount);
            }
            break;
        /** 商品明细行字段变化：仅当前行重新取价 **/
        case "stocktype": case "operationmodeid": case "itemid":
        case "unit": case "saleattrid": case "approveqty":
        case "auxptyid": case "approveassistqty": case "ispresent":
            itemEntryColl = getModel().getEntryEntity("itementry");
            fetchTaxPrice(rowIndex, itemEntryColl.size());
            break;
        }
    }

  /**
   * Tax price lookup
   * 
   * @param index
   * @param entryCount
   */
  private void fetchTaxPrice(int index, int entryCount) {
    // Prices one row. It is skipped during imports, for rows without an item, for combination
    // children (priced from the parent), and for promotion rows that are not presents. Events are
    // paused around the lookup, and rebate amounts are rebuilt afterward.
    if (isFromImport()) {
      return;
    }
    Object itemId = getValue("itemid", index);
    Object parentEntryId = getValue("combineparentid", index);
    // A child row has combineparentid above 0, so only plain and parent rows reach the price
    // lookup.
    if (itemId != null && (parentEntryId == null || Long.parseLong(parentEntryId.toString()) <= 0)) {
      boolean isPresent = getBooleanValue("ispresent", index);
      boolean isPromotionEntry = getBooleanValue("ispromotion", index);
      // 仅有不为促销，或者是赠品时，才进行查询
      if (isPromotionEntry && !isPresent) {
        return;
      }
      // Events are paused so the prices written by the lookup do not run the taxprice checks
      // again.
      triggerChangeEvent = false;
      SaleOrderFetchTaxPriceForm fetchTaxPrice = new SaleOrderFetchTaxPriceForm(getView());
      fetchTaxPrice.fetchTaxPrice(index, entryCount);
      triggerChangeEvent = true;

      calculateRecBillAmount("taxprice", index);
    }
  }

  /**
   * Inventory matching
   * 
   * @param key
   * @param index
   */
  protected void inventoryMatchByFieldKey(String key, int index) {
    // Only these keys rematch inventory. A non-empty message is shown at once.
    switch (key) {
      case "itemid":
      case "sub_warehouseid":
      case "stocktype":
      case "entryreceiveaddressid":
      case "approveqty":
        String msg = inventoryMatch(index);
        if (!CommonUtils.isNull(msg)) {
          this.getView().showMessage(msg);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Inventory matching of one item entry row
   *
   * @param index item entry row index
   * @return the shortage message, empty if there is none
   */
  private String inventoryMatch(int index) {
    // Returns the message for one row, or an empty string. New bills with relation B are not
    // matched. Rows missing unit, item or quantity lose their delivery rows when the quantity is 0
    // or the item is a combination.
    String msg = "";

    if ("B".equals(getValue("supplyrelation")) && isNewCreate()) {
      return msg;
    }
    DynamicObject aimBill = this.getModel().getDataEntity(true);
    DynamicObject parentEntryDynObj = this.getModel().getEntryRowEntity("itementry", index);
    DynamicObject unit = parentEntryDynObj.getDynamicObject("unit");
    BigDecimal qty = BigDecimalUtil.toBigDecimal(parentEntryDynObj.getBigDecimal("approveqty"));
    DynamicObject itemDynObj = parentEntryDynObj.getDynamicObject("itemid");
    boolean isCombEntry = isCombEntry(itemDynObj);
    // Combination items are never matched, because their children carry the stock.
    if (!(null != unit && BigDecimal.ZERO.compareTo(qty) != 0 && null != itemDynObj)) {
      // q1:数量为0时，清除分录
      // q2:商品为组合商品时，清除分录
      if (isCombEntry || BigDecimal.ZERO.compareTo(qty) == 0) {
        DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
        deliverEntryColl.clear();
      }
      if (null != itemDynObj && BigDecimal.ZERO.compareTo(qty) == 0) {
        this.setSubEntryCopy();
      }
      return msg;
    }
    // 组合商品不匹配库存
    if (isCombEntry) {
      return msg;
    }
    // 变更单只有一行分录时,直接同步批准数量
    boolean isChangeBill = "ocbsoc_xsaleorder".equals(getModel().getDataEntity().getDataEntityType().getName());
    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
    // A change bill row with exactly one delivery row copies its three approved quantities to that
    // row and stops. Only draft bills go on to matching.
    if (isChangeBill && deliverEntryColl.size() == 1) {
      DynamicObject deliverEntryDynObj = deliverEntryColl.get(0);
      deliverEntryDynObj.set("sub_qty", parentEntryDynObj.getBigDecimal("approveqty"));
      deliverEntryDynObj.set("sub_baseqty", parentEntryDynObj.getBigDecimal("approvebaseqty"));
      deliverEntryDynObj.set("sub_assistqty", parentEntryDynObj.getBigDecimal("approveassistqty"));
      this.updateViewPlanEntity(new String[] {"sub_qty"}, false);
      return msg;
    }

    // 非暂存状态不匹配库存
    if (!SaleOrderStatus.DRAFT.getValue().equals(getModel().getDataEntity().getString("billstatus"))) {
      return msg;
    }

    int seq = parentEntryDynObj.getInt("seq");
    InventoryMatchResultVO matchInvResultVO = inventoryMatchByEntry(aimBill, parentEntryDynObj);
    if (null == matchInvResultVO) {
      return msg;
    }
    // NO_ENOUGH in the allot status sets the first message, and NO_ENOUGH in the entity inventory
    // status builds a second that includes the first. When both statuses are NO_DISTRIBUTIONRULE,
    // that message replaces both.
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVO.getQueryAllotStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString(
              "\u7b2c{0}\u884c\u5546\u54c1\u53ef\u9500\u91cf\u4e0d\u8db3\u3002",
              "SaleOrderEdit_42", "occ-ocbsoc-formplugin", new Object[0]), seq);
    }
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVO.getEntityInvStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString(
              "{0}\u7b2c{1}\u884c\u5546\u54c1\u5373\u65f6\u5e93\u5b58\u4e0d\u8db3\u3002",
              "SaleOrderEdit_43", "occ-ocbsoc-formplugin", new Object[0]), msg, seq);
    }
    if (InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(matchInvResultVO.getQueryAllotStatus())
        && InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(matchInvResultVO.getEntityInvStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString("\u7b2c{0}\u884c\u5546\u54c1\u6ca1\u6709\u5339\u914d\u5230\u5e93\u5b58\u5171\u4eab\u89c4\u5219\u3002",
              "SaleOrderEdit_21", "occ-ocbsoc-formplugin", new Object[0]),
          seq);
    }
    return msg;
  }



  /**
   * The helper fills the row's delivery rows. Each is then passed to setDeliverPlanEntry,
   * references are loaded so F7 fields display, and the copy table is rebuilt.
   */
  private InventoryMatchResultVO inventoryMatchByEntry(DynamicObject aimBill, DynamicObject parentEntryDynObj) {
    InventoryMatchResultVO matchInvResultVO =
        SaleOrderBusinessHelper.inventoryMatchByEntry(aimBill, parentEntryDynObj, isFromImport());

    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
    if (!CommonUtils.isNull(deliverEntryColl)) {
      // 设置分录一些字段默认值
      for (DynamicObject deliverEntryDynObj : deliverEntryColl) {
        this.setDeliverPlanEntry(deliverEntryDynObj, parentEntryDynObj);
      }
      // 执行F7带出
      BusinessDataServiceHelper.loadRefence(deliverEntryColl.toArray(), deliverEntryColl.getDynamicObjectType());
      this.setSubEntryCopy();
    }
    return matchInvResultVO;
  }



  /**
   * Get rebate account and remaining amount
   * 
   * @param key
   * @param index
   */
  private void getRebateAccountAmountInfo(String key, int index) {
    // For the listed keys, refreshes available balances: from the rebate amount service (one row
    // for accounttypeid, all rows otherwise), or from the pool service when the balance model is
    // on instead. Prepayment rows (offset type 2) are then locked. Other keys do nothing.
    switch (key) {
      case "salechannelid":
      case "accounttypeid":
      case "settlecurrencyid":
      case "settleorgid":
      case "orderchannelid":
      case "balancechannelid":
        boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
        boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();

        if (isUseRebateAmount) {
          if ("accounttypeid".equals(key)) {
            DynamicObject accountTypeDynObj = this.getEntryF7Value("recentryentity", "accounttypeid", index);
            setAvailableBalance(accountTypeDynObj, index);
          } else {
            DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
            // index is reset and reused as the running row number for all rows.
            index = 0;
            DynamicObject accountTypeDynObj;
            for (DynamicObject recEntryDynObj : recEntryColl) {
              accountTypeDynObj = recEntryDynObj.getDynamicObject("accounttypeid");
              setAvailableBalance(accountTypeDynObj, index);
              index++;
            }
          }
        } else if (isEnableBalModel) {
          setAvailableBalanceByDefined();
        }
        // The lock loop runs after either source, and even when neither parameter is on.
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        int size = recEntryColl.size();
        for (int i = 0; i < size; i++) {
          // 预存款不可改变
          boolean isPayment = "2"
              .equals(DynamicObjectUtils.getString(getEntryF7Value("recentryentity", "receiptoffsetid", i), "type"));
          if (isPayment) {
            this.getView().setEnable(Boolean.FALSE, i, new String[] {"receiptoffsetid", "usedamount"});
          }
        }
        break;
      default:
        break;
    }
  }



  /**
   * Get the available balance:(Total amount of rebate account bills, sales center rebate, available balance of distributors)
   */
  private void setAvailableBalance(DynamicObject accountTypeDynObj, int index) {
    // The balance is looked up by settlement organization, balance channel and its customer, sale
    // channel, currency and account. It is written to the row's availablebalance, which runs its
    // tip logic.
    long accountId = DynamicObjectUtils.getPkValue(accountTypeDynObj);
    long settleOrgId = DynamicObjectUtils.getPkValue(getF7Value("settleorgid"));
    long customerId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"), "customer");
    long channelId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"));
    long settleCurrencyId = DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid"));
    long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId,
        channelId, saleChannelId, settleCurrencyId, accountId);
    this.setValue("availablebalance", availableBalanceAmount, index);
  }



  /**
   * Set the available balance from the rebate account pool service
   */
  private void setAvailableBalanceByDefined() {
    // Sums the pool balances of the row's account type. A row with no used amount sums every pool
    // of its type, and a row with a used amount only its own pool. With pools 1 (50) and 2 (30),
    // an unused row shows 80 and takes pool 1, and a row using pool 2 shows 30.
    DynamicObject orderDynObj = this.getModel().getDataEntity(true);
    DynamicObject[] balanceDynObjs = (DynamicObject[]) DispatchServiceHelper.invokeBizService("occ", "occba",
        "Occba_RebateAccountPoolService", "getRebateAccounts", new Object[] {orderDynObj, 0L});
    DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
    int index = 0;
    for (DynamicObject recEntryDynObj : recEntryColl) {
      BigDecimal availableBalanceAmount = BigDecimal.ZERO;
      long cashPoolId = 0L;
      if ((null != balanceDynObjs) && balanceDynObjs.length > 0) {
        for (DynamicObject balanceDynObj : balanceDynObjs) {
          long accountTypeId = DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid");
          if (accountTypeId == DynamicObjectUtils.getPkValue(balanceDynObj, "accounttype")) {
            long balanceId = balanceDynObj.getLong("id");
            // 根据已使用金额判断所带出的数据源(现金池)
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            if (usedAmount.compareTo(ZERO) == 0 || usedAmount.compareTo(ZERO) != 0
                && balanceId == DynamicObjectUtils.getPkValue(recEntryDynObj, "cashpoolid")) {
              availableBalanceAmount = availableBalanceAmount.add(balanceDynObj.getBigDecimal("availablebalance"));
            }
            if (cashPoolId == 0L) {
              cashPoolId = balanceId;
            }
          }
        }
      }
      // A row without a pool is given the first matching pool, so later reads sum only that pool.
      this.setValue("availablebalance", availableBalanceAmount, index);
      // 若无法通过已使用金额判断带出的数据源时
      if (DynamicObjectUtils.getPkValue(recEntryDynObj, "cashpoolid") == 0L)
        this.setValue("cashpoolid", cashPoolId, index);
      index++;
    }
  }

  /**
   * Show the knead price fields when the sale org uses knead pricing
   */
  private void setFieldsVisible() {
    boolean isKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
    this.getView().setVisible(isKneadPrice, new String[] {"kneadtaxamount1", "substandardamount1"});
  }

  /**
   * Shows this bill's delivery records inside the deliveryrecordtb container, filtered by main
   * bill entity and id. The first time, or after a refresh flagged 1, the form opens and its page
   * id is cached. Later calls refresh the cached page and push it to the client.
   */
  private void loadDeliveryRecordInnerTbPage() {
    QFilter filter = new QFilter("deliverydetail.mainbillentity", "=", "ocbsoc_saleorder");
    filter.and("deliverydetail.mainbillid", "=", Long.parseLong(this.getId().toString()));
    String id = this.getPageCache().get("loadtb-deliveryrecordtb");
    String isRefresh = this.getPageCache().get("refresh");
    // The page id is taken from the parameter before showForm, and is the id later used to find
    // the embedded view.
    if (null == id || "1".equals(isRefresh)) {
      FormShowParameter parameter = new FormShowParameter();
      String pageId = parameter.getPageId();
      parameter.setFormId("ocbsoc_orderdeli_record");
      parameter.getOpenStyle().setShowType(ShowType.InContainer);
      parameter.getOpenStyle().setTargetKey("deliveryrecordtb");
      parameter.setCustomParam("filterStr", filter.toSerializedString());
      this.getView().showForm(parameter);
      this.getPageCache().put("loadtb-deliveryrecordtb", pageId);
      this.getPageCache().put("refresh", "0");
    } else {
      // 重载列表数据
      this.getView().getView(id).invokeOperation("refresh");
      // 手动刷新子页面
      this.getView().sendFormAction(this.getView().getView(id));
    }
  }

  /**
   * A tab counts as loaded once a page id is cached under loadtb- plus the tab key.
   */
  private boolean isLoaded(String key) {
    return null != this.getPageCache().get("loadtb-" + key);
  }

  /**
   * Is it a combined item
   */
  private boolean isCombEntry(DynamicObject itemDynObj) {
    // Reads the item's type id through the property itemtypeid_id and compares it with the
    // combination goods value. A null item is not a combination.
    return null != itemDynObj && GoodsTypeEnum.COMBINEGOODS.getValue()
        .equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")));
  }

  /**
   * 批准数量校验大包装数量
   * 
   * @param key
   * @param index
   */
  private void checkOrderQuantity(String key, int index) {
    // For item, unit, quantity and auxiliary property changes on non-promotion rows, applies the
    // order quantity rule. Under strong control, the suggested quantity is written to approveqty
    // and reqqty. The message is shown either way and the row is focused.
    switch (key) {
      case "approveqty":
      case "itemid":
      case "unit":
      case "auxptyid":
        boolean isPromotionEntry = getBooleanValue("ispromotion", index);
        if (isPromotionEntry) {
          return;
        }
        String errorMsg = getOrderQuantityMsg(index);
        if (!StringUtils.isEmpty(errorMsg)) {
          BigDecimal entryqty = new BigDecimal(errorMsg.split(SPLITKEY)[1]);
          errorMsg = errorMsg.split(SPLITKEY)[0];
          // For an approveqty change, events are paused so the write does not run this check
          // again. For other keys, the new quantity runs its own change handling.
          if (this.isOrderQuantityStrongControl()) {
            // 强控则带出大包装数量
            if ("approveqty".equals(key))
              triggerChangeEvent = false;
            setValue("approveqty", entryqty, index);
            setValue("reqqty", entryqty, index);
            triggerChangeEvent = true;
          }
          this.getView().showTipNotification(errorMsg);
          this.focusEntrySelectRow(index);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 交易单位校验
   * 
   * @param index
   * @return 提示信息与建议数量，以&分隔；无问题时为空
   */
  private String getOrderQuantityMsg(int index) {
    // Returns message&suggestedQuantity when the row breaks the rule, or an empty string. Rows
    // without an item, rows missing a required auxiliary property, and rows without a rule pass.
    int rowindex = index + 1;

    String errorHead = MessageFormat.format(
        ResManager.loadKDString(
            "\u7b2c{0}\u884c\u5546\u54c1\u6279\u51c6\u6570\u91cf\u9700",
            "SaleOrderEdit_44", "occ-ocbsoc-formplugin", new Object[0]),
        rowindex);
    DynamicObject item = this.getEntryF7Value("itementry", "itemid", index);

    if (null == item) {
      return "";
    }
    DynamicObject unitDynObj = this.getEntryF7Value("itementry", "unit", index);
    String unitTips = "";
    if (null != unitDynObj) {
      unitTips = "(" + unitDynObj.getString("name") + ")";
    }
    IPageCache pageCache = this.getPageCache();
    DynamicObject auxPtyDynObj = this.getEntryF7Value("itementry", "auxptyid", index);


    // A material that uses auxiliary properties is not checked until the property is chosen, since
    // the rule depends on it.
    DynamicObject materialDynObj = this.getEntryF7Value("itementry", "materialid", index);
    if (null != materialDynObj) {
      boolean hasattr = materialDynObj.getBoolean("isuseauxpty");
      if (hasattr && null == auxPtyDynObj) {
        return "";
      }
    }
    long itemId = item.getLong("id");
    long unitId = getPkValue(unitDynObj);
    long auxPtyId = getPkValue(auxPtyDynObj);
    long saleOrgId = getPkValue(getF7Value("saleorgid"));
    long orderChannelId = getPkValue(getF7Value("orderchannelid"));

    Map<String, BigDecimal> orderQuantity =
        OrderQuantityUtil.getOrderQuantityRlue(saleOrgId, orderChannelId, itemId, unitId, auxPtyId, pageCache);
    if (null == orderQuantity) {
      return "";
    }

    boolean isLessThanMinQty = false;
    boolean isAccordOrderQuantity = true;

    DynamicObject rowInfo = this.getRowInfo("itementry", index);
    BigDecimal entryqty = rowInfo.getBigDecimal("approveqty");
    BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
    BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();

    StringBuffer errorMessage = new StringBuffer();
    // The quantity is raised to the minimum, then rounded up to a multiple of the lot. Minimum 5,
    // lot 6 and entered 3: raised to 5, 5 = 0 × 6 + 5, suggested (0+1) × 6 = 6, returned as
    // text&6. Entered 12 passes.
    if (entryqty.compareTo(minqty) < 0) {
      isLessThanMinQty = true;
      entryqty = minqty;
      errorMessage.append(ResManager.loadKDString("\u5927\u4e8e", "SaleOrderEdit_45", "occ-ocbsoc-formplugin", new Object[0])).append(minqty.toPlainString())
          .append(unitTips).append('。');
    }
    // A lot size of 0 skips the multiple check, so only the minimum applies.
    if (qty.compareTo(BigDecimal.ZERO) > 0) {
      BigDecimal[] result = entryqty.divideAndRemainder(qty);
      BigDecimal intpart = result[0];
      BigDecimal remainder = result[1];
      if (remainder.compareTo(BigDecimal.ZERO) > 0) {
        isAccordOrderQuantity = false;
        entryqty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
        if (isLessThanMinQty) {
          errorMessage.append('且');
        }
        errorMessage.append(MessageFormat.format(
            ResManager.loadKDString(
                "\u4e3a{0}{1}\u7684\u500d\u6570\u3002",
                "SaleOrderEdit_46", "occ-ocbsoc-formplugin", new Object[0]),
            qty.toPlainString(), unitTips));
      }
    }

    // A row below the minimum but already a lot multiple gets the message without the suggestion
    // text. The minimum itself is still returned after the separator.
    if (!StringUtils.isEmpty(errorMessage)) {
      if (!isAccordOrderQuantity) {
        errorMessage.append(ResManager.loadKDString("\u5f53\u524d\u8d2d\u4e70\u6570\u91cf\u5efa\u8bae\u4e3a",
            "SaleOrderEdit_47", "occ-ocbsoc-formplugin", new Object[0])).append(entryqty.toPlainString());
      }
      StringBuilder resultBuilder = new StringBuilder();
      resultBuilder.append(errorHead).append(errorMessage).append('&').append(entryqty);
      return resultBuilder.toString();
    }

    return "";
  }

  /**
   * 是否为强控
   * 
   * @return
   */
  private boolean isOrderQuantityStrongControl() {
    return SysParamsUtil.isOrderQuantityStrongControl();
  }

  /**
   * 获取主键值
   * 
   * @param dynObj
   * @return
   */
  private long getPkValue(DynamicObject dynObj) {
    // Returns the object's id, or 0 for null.
    long pkId = 0;
    if (null != dynObj) {
      pkId = dynObj.getLong("id");
    }
    return pkId;
  }

  /**
   * 赠品时设置非赠品相关信息为空，已经设置相关信息不可修改
   * 
   * @param index
   */
  private void setPriceByPresent(int index) {
    // In tax mode, a present clears its discounts and tax price and locks them; in non-tax mode,
    // the same happens to price. Non-presents unlock them. The line type becomes the present type
    // (locked) or the default (unlocked).
    boolean isPresent = (boolean) this.getModel().getValue("ispresent", index);
    boolean isTax = (boolean) this.getValue("istax");
    if (isTax) {
      if (isPresent) {
        this.setValue("pricediscount", null, index);
        this.setValue("oldpricediscount", null, index);
        this.setValue("taxprice", null, index);
        setUnEnable(index, new String[] {"taxprice", "pricediscount"});
      } else {
        setEnable(index, new String[] {"taxprice", "pricediscount"});
      }
    } else {
      if (isPresent) {
        this.setValue("pricediscount", null, index);
        this.setValue("oldpricediscount", null, index);
        this.setValue("price", null, index);
        setUnEnable(index, new String[] {"price", "pricediscount"});
      } else {
        setEnable(index, new String[] {"price", "pricediscount"});
      }
    }

    long orderLineTypeId = getDefaultOrderlinetypeId();
    if (isPresent) {
      orderLineTypeId = 1275450424601722880L;// 赠品的订单行类型ID
      setUnEnable(index, new String[] {"orderlinetypeid"});
    } else {
      setEnable(index, new String[] {"orderlinetypeid"});
    }

    this.setValue("orderlinetypeid", orderLineTypeId, index);

  }

  /**
   * 仅聚焦
   * 
   * @param index
   */
  private void focusEntrySelectRow(int index) {
    // Selects the row and raises a row click on the item grid, so the nested delivery grid shows
    // that row's plans.
    EntryGrid entry = (EntryGrid) this.getView().getControl("itementry");
    entry.selectRows(index);
    entry.entryRowClick(index);
  }

  /**
   * 辅助批准数量修改后，主批准数=辅批准数
   * 
   * @param rowIndex
   */
  private void assistApproveQtyChange(int rowIndex) {
    // Recomputes quantities from the assist quantity, copies it to assistreqqty, rematches
    // inventory, and scales children the same way as approveQtyChange, collecting their messages.
    this.getAlgorithm().calQtysByAssistApproveQty(rowIndex);
    this.getAlgorithm().calByChange("approveqty", rowIndex);
    this.setValue("assistreqqty", this.getValue("approveassistqty", rowIndex), rowIndex);
    this.inventoryMatchByFieldKey("approveqty", rowIndex);
    // 子商品批准数量 = 主商品批准数量 * 子商品数量
    long entryId = this.getCombineParentId(rowIndex);
    // Children are matched by the parent key, and each child's approved quantity is the parent's
    // times its subitemqty.
    int index = 1;
    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
    StringBuilder strBuilder = new StringBuilder();
    for (int i = 1, length = entryColl.size() - rowIndex; i < length; i++) {
      index = rowIndex + i;
      DynamicObject entryDynObj = this.getRowInfo("itementry", index);
      if ((entryId > 0) && (entryId == entryDynObj.getLong("combineparentid"))) {
        // 再次读取主商品批准数量
        BigDecimal approveQty = BigDecimalUtil.toBigDecimal(this.getValue("approveqty", rowIndex));
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
        this.setValue("approveqty", approveQty.multiply(subItemQty), index, false);
        this.getAlgorithm().calQtysByApproveQty(index);
        triggerChangeEvent = true;
        this.getAlgorithm().calByChange("approveqty", index);
        strBuilder.append(inventoryMatch(index));
        this.setValue("reqqty", this.getValue("approveqty", index), index);
      }
    }
    if (strBuilder.length() > 0) {
      this.getView().showMessage(strBuilder.toString());
    }
  }

    /**
     * 设置供货关系供货商
     */
    protected void setSupplier()
    {
        // Picks the default channel authorization as supplier when sale organization and order
        // channel are set and no supplier exists yet. It also sets supply relation and sale
        // channel from that authorization.
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));
        long supplierId = DynamicObjectUtils.getPkValue(getF7Value("supplierid"));
        if (orderChannelId == 0 || saleOrgId == 0 || supplierId > 0)
        {
            return;
        }
        long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
        String supplyRelation = getModel().getDataEntity().getString("supplyrelation");
        DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(
                saleOrgId > 0 ? saleOrgId : null,
                orderChannelId > 0 ? orderChannelId : null,
                saleChannelId > 0 ? saleChannelId : null, supplyRelation);
        if (channelAuthDynObj != null)
        {
            setValue("supplierid", channelAuthDynObj.getLong("id"));
            setValue("supplyrelation", channelAuthDynObj.getString("supplyrelation"));
            saleChannelId = channelAuthDynObj.getLong("salechannel");
            setValue("salechannelid", saleChannelId > 0 ? saleChannelId : null);
        }
    }


    /**
     * Syncs one changed value between delivery rows and their copies. A copy field edit goes to
     * the delivery row named by sub_rownumber1. A delivery field edit goes to the copy row
     * numbered parent_child, 1-based. An item field in entryControl goes to every copy row of that
     * item.
     */
    private void editPlanEntity(String propertyName, Object newValue, int parentRowIndex, int rowIndex)
    {
        if (subEntryControl_copy.indexOf(propertyName) > -1)
        {
            // sub_rownumber1 reads item_delivery, 1-based: 2_3 is delivery row index 2 under item
            // row index 1. The item row is made current so the value lands under it.
            String rownumber = (String) getModel().getValue("sub_rownumber1", rowIndex);
            String[] row = rownumber.split("_");
            if (row.length > 1)
            {
                int currentIndex = Integer.parseInt(row[0]) - 1;
                this.getModel().setEntryCurrentRowIndex("itementry", currentIndex);
                DynamicObject entryDynObj = this.getModel().getEntryRowEntity("itementry", currentIndex);
                if (!CommonUtils.isNull(entryDynObj.getDynamicObjectCollection("subentryentity")))
                {
                    getModel().setValue(
                            subEntryControl.get(subEntryControl_copy.indexOf(propertyName)),
                            newValue, Integer.parseInt(row[1]) - 1);
                }
            }
        }
        // Example: parent row 0 and delivery row 1 give the number 1_2, and the first copy row
        // with that number is updated.
        if (subEntryControl.indexOf(propertyName) > -1)
        {
            String rowNum = (parentRowIndex + 1) + "_" + (rowIndex + 1);
            DynamicObjectCollection subEntryCopy = this.getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy))
            {

                for (int i = 0, len = subEntryCopy.size(); i < len; i++)
                {
                    DynamicObject subCopy = subEntryCopy.get(i);
                    if (rowNum.equals(subCopy.getString("sub_rownumber1")))
                    {
                        this.getModel().setValue(subEntryControl_copy.get(subEntryControl.indexOf(propertyName)),
                                newValue, i);
                        break;
                    }
                }
            }
        }
        if (entryControl.containsKey(propertyName))
        {
            DynamicObjectCollection subEntryCopy = this.getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy))
            {
                for (int i = 0, len = subEntryCopy.size(); i < len; i++)
                {
                    DynamicObject subCopy = subEntryCopy.get(i);
                    // The prefix includes "_" so that editing item row 1 updates "1_1" and "1_2"
                    // but not "11_1". Here rowIndex is the itementry row, and every delivery copy
                    // of it gets the row's current value (a rolled-back change leaves the old one).
                    if (subCopy.getString("sub_rownumber1").startsWith((rowIndex + 1) + "_"))
                    {
                        this.getModel().setValue(entryControl.get(propertyName),
                                this.getModel().getValue(propertyName, rowIndex), i);
                    }
                }
            }
        }
    }


    /**
     * 编辑订单明细单据体配送信息联动更新view界面上配送信息
     *
     * @Param: propertyNames 对应控件编码
     * @Param: isClear 是否清空
     */
    private void updateViewPlanEntity(String[] propertyNames, boolean isClear)
    {
        // Pushes the listed delivery fields of each delivery row to their copies, or null when
        // isClear is true.
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        for (DynamicObject entryDynObj : itemEntryColl)
        {
            int parentRowIndex = entryDynObj.getInt("seq") - 1;
            DynamicObjectCollection subEntityColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subDynObj : subEntityColl)
            {
                int rowIndex = subDynObj.getInt("seq") - 1;
                for (String propertyName : propertyNames)
                {
                    editPlanEntity(propertyName, isClear ? null : subDynObj.get(propertyName), parentRowIndex, rowIndex);
                }
            }
        }
    }

    /**
     * 全量复制配送数据
     */
    private void setSubEntryCopy()
    {
        //全量复制数据
        this.getModel().deleteEntryData("plane_entry");
        // Rebuilds plane_entry: one copy row per delivery row, numbered item_delivery (1-based),
        // in item order. Each delivery row's sub_rownumber then gets its copy row index, which
        // requires making each item row current.
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        if (CommonUtils.isNull(itemEntry))
        {
            getView().updateView("plane_entry");
            return;
        }
        DynamicObjectCollection subentrycopy = this.getModel().getEntryEntity("plane_entry");
        AtomicInteger itemIndex = new AtomicInteger(1);
        // key 为物料明细行号，value 为配送行号到复制表行索引的映射
        Map<Integer, Map<Integer, Integer>> copySeqMap = new HashMap<>();
        for (DynamicObject item : itemEntry)
        {
            int itemRowId = itemIndex.getAndIncrement();
            DynamicObjectCollection subEntry = item.getDynamicObjectCollection("subentryentity");
            if (CommonUtils.isNull(subEntry))
            {
                continue;
            }
            // Copy rows are created in one batch per item row, and index walks through the batch.
            int[] rowIndexs = this.getModel().batchCreateNewEntryRow("plane_entry", subEntry.size());
            AtomicInteger deliveryIndex = new AtomicInteger(1);
            int index = 0;
            for (DynamicObject deliveryEntry : subEntry)
            {
                int deliveryRowId = deliveryIndex.getAndIncrement();
                DynamicObject subentryCopyData = this.getModel().getEntryRowEntity("plane_entry", rowIndexs[index]);
                // copySeqMap maps item number to delivery number to copy row index.
                if (copySeqMap.containsKey(itemRowId))
                {
                    copySeqMap.get(itemRowId).put(deliveryRowId, subentrycopy.indexOf(subentryCopyData));
                }
                else
                {
                    copySeqMap.put(itemRowId, new HashMap<>());
                    copySeqMap.get(itemRowId).put(deliveryRowId, subentrycopy.indexOf(subentryCopyData));
                }
                subentryCopyData.set("sub_rownumber1", itemRowId + "_" + deliveryRowId);
                subentryCopyData.set("sub_itemid1", deliveryEntry.get("sub_itemid"));
                subentryCopyData.set("sub_materialid1", ((DynamicObject) deliveryEntry.getParent()).get("materialid"));
                subentryCopyData.set("sub_saleattrid1", deliveryEntry.get("sub_saleattrid"));
                subentryCopyData.set("sub_requestdate1", deliveryEntry.get("sub_requestdate"));
                subentryCopyData.set("sub_unitid1", deliveryEntry.get("sub_unitid"));
                subentryCopyData.set("sub_qty1", deliveryEntry.getBigDecimal("sub_qty"));
                subentryCopyData.set("sub_stockorgid1", deliveryEntry.get("sub_stockorgid"));
                subentryCopyData.set("sub_warehouseid1", deliveryEntry.get("sub_warehouseid"));
                subentryCopyData.set("distributionmodeid1", deliveryEntry.get("distributionmodeid"));
                subentryCopyData.set("kneadtaxamount1", deliveryEntry.get("kneadtaxamount"));
                subentryCopyData.set("substandardamount1", deliveryEntry.get("substandardamount"));
                subentryCopyData.set("subremark1", deliveryEntry.get("subremark"));

                subentryCopyData.set("sub_baseunitid1", deliveryEntry.get("sub_baseunitid"));
                subentryCopyData.set("sub_baseqty1", deliveryEntry.get("sub_baseqty"));
                subentryCopyData.set("sub_assistunitid1", deliveryEntry.get("sub_assistunitid"));
                subentryCopyData.set("sub_assistqty1", deliveryEntry.get("sub_assistqty"));

                subentryCopyData.set("sub_joinorderbaseqty1", deliveryEntry.get("sub_joinorderbaseqty"));
                subentryCopyData.set("sub_joinorderassistqty1", deliveryEntry.get("sub_joinorderassistqty"));

                subentryCopyData.set("sub_totalorderbaseqty1", deliveryEntry.get("sub_totalorderbaseqty"));
                subentryCopyData.set("sub_totalorderassistqty1", deliveryEntry.get("sub_totalorderassistqty"));

                subentryCopyData.set("sub_totaloutstockbaseqty1", deliveryEntry.get("sub_totaloutstockbaseqty"));
                subentryCopyData.set("sub_totaloutstockassistq1", deliveryEntry.get("sub_totaloutstockassistq"));

                subentryCopyData.set("sub_signedbaseqty1", deliveryEntry.get("sub_signedbaseqty"));
                subentryCopyData.set("sub_signedassistqty1", deliveryEntry.get("sub_signedassistqty"));

                subentryCopyData.set("sub_totalinstockbaseqty1", deliveryEntry.get("sub_totalinstockbaseqty"));
                subentryCopyData.set("sub_totalinstockassistqt1", deliveryEntry.get("sub_totalinstockassistqt"));

                subentryCopyData.set("sub_joinreturnbaseqty1", deliveryEntry.get("sub_joinreturnbaseqty"));
                subentryCopyData.set("sub_joinreturnassistqty1", deliveryEntry.get("sub_joinreturnassistqty"));


                subentryCopyData.set("sub_totalreturnbaseqty1", deliveryEntry.get("sub_totalreturnbaseqty"));
                subentryCopyData.set("sub_totalreturnassistqty1", deliveryEntry.get("sub_totalreturnassistqty"));

                subentryCopyData.set("sub_joinpickingqty1", deliveryEntry.get("sub_joinpickingqty"));
                subentryCopyData.set("sub_totalpickingqty1", deliveryEntry.get("sub_totalpickingqty"));
                // Change bills also copy the source plan entry id.
                boolean isChangeBill = "ocbsoc_xsaleorder"
                        .equals(this.getModel().getDataEntity().getDataEntityType().getName());
                if (isChangeBill)
                {
                    subentryCopyData.set("planentrysrcid1", deliveryEntry.get("planentrysrcid"));
                }
                index++;
            }
        }
        getView().updateView("plane_entry");

        // 回写配送行对应的复制表行索引
        if (copySeqMap.size() > 0)
        {
            // The current item row is restored after the indexes are written.
            int oldCurrentRowId = this.getModel().getEntryCurrentRowIndex("itementry");
            for (Map.Entry<Integer, Map<Integer, Integer>> entry : copySeqMap.entrySet())
            {
                this.getModel().setEntryCurrentRowIndex("itementry", entry.getKey() - 1);
                for (Map.Entry<Integer, Integer> entryCopy : entry.getValue().entrySet())
                {
                    this.getModel().setValue("sub_rownumber", entryCopy.getValue(), entryCopy.getKey() - 1);
                }
            }
            this.getModel().setEntryCurrentRowIndex("itementry", oldCurrentRowId);
        }
    }

    /**
     * 删除全量复制数据
     *
     * @param deleteRows 复制表中要删除的行
     */
    private void deleteSubEntryCopy(int[] deleteRows)
    {
        // Groups the selected copy rows by parent item row using sub_rownumber1, then deletes the
        // matching delivery rows under each parent. For example, copy rows 1_2 and 1_3 delete
        // delivery rows 1 and 2 of item row 0.
        Map<Integer, List<Integer>> needDeleteRow = new HashMap<>();
        if (deleteRows != null && deleteRows.length > 0)
        {
            for (int row : deleteRows)
            {
                DynamicObject deleteData = this.getModel().getEntryRowEntity("plane_entry", row);
                if (deleteData != null)
                {
                    String rownum = deleteData.getString("sub_rownumber1");
                    int parentRow = Integer.parseInt(rownum.split("_")[0]) - 1;
                    int subRow = Integer.parseInt(rownum.split("_")[1]) - 1;
                    if (needDeleteRow.containsKey(parentRow))
                    {
                        needDeleteRow.get(parentRow).add(subRow);
                    }
                    else
                    {
                        needDeleteRow.put(parentRow, new ArrayList<Integer>()
                        {{
                                add(subRow);
                            }});
                    }
                }
            }
        }
        // Each parent row is made current before its delivery rows are deleted, and the original
        // current row is restored at the end.
        int oldCurrentRowId = this.getModel().getEntryCurrentRowIndex("itementry");
        if (!CommonUtils.isNull(needDeleteRow))
        {
            for (Map.Entry<Integer, List<Integer>> entry : needDeleteRow.entrySet())
            {
                this.getModel().setEntryCurrentRowIndex("itementry", entry.getKey());
                this.getModel()
                        .deleteEntryRows("subentryentity",
                                entry.getValue().stream().mapToInt(Integer::valueOf).toArray());
            }
        }
        getView().updateView("subentryentity");
        this.getModel().setEntryCurrentRowIndex("itementry", oldCurrentRowId);
    }

    /**
     * 匹配促销
     *
     * @param orderId 订单id
     */
    private void matchPromotion(long orderId)
    {
        // Reads promotion results for the bill after saving any pending changes. Manual-choice
        // presents open the present form. Otherwise every present becomes an item row and
        // discounts are computed. promotionupatetime is set when promotion rows exist and cleared
        // otherwise.
        if (getModel().getDataChanged() && getModel().getDataEntity().getLong("id") > 0)
        {
            OperationResult result = autoSave(false);
            if (!result.isSuccess())
            {
                return;
            }
        }
        // A failed save returns above before results are read, so they always reflect the saved
        // bill.
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");

        List<DynamicObject> orderPromotionEntryList = PromotionServiceHelper
                .getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
        if (!CommonUtils.isNull(orderPromotionEntryList))
        {
            createPromotionEntry(orderPromotionEntryList);
            Object[] selectPresent = orderPromotionEntryList.stream()
                    .filter(obj -> obj.getBoolean("selectpresent")).toArray();
            if (!CommonUtils.isNull(selectPresent))
            {
                List<DynamicObject> presentDynObjList = orderPromotionEntryList.stream()
                        .filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent"))
                        .collect(Collectors.toList());
                showPromotionPresentForm(presentDynObjList, "present_select");
            }
            else
            {
                Set<Long> selectPromEntryIdSet = promotionEntryColl.stream()
                        .filter(obj -> obj.getBoolean("promotionispresent")).map(obj -> obj.getLong("id"))
                        .collect(Collectors.toSet());
                createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
                // 计算折扣金额
                calculatePromotionDiscount();
                getView().updateView("promotion_entry");
                setPromotionEntityEnable();
                setIsJoinPromotionByPromotionEntry();
            }
        }
        else
        {
            getView().showTipNotification(ResManager.loadKDString("无可匹配的促销政策。",
                    "SaleOrderEdit_48", "occ-ocbsoc-formplugin"));
        }
        int rowCount = this.getModel().getEntryRowCount("promotion_entry");
        this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
    }

    /**
     * 计算折扣金额
     */
    private void calculatePromotionDiscount()
    {
        // Gives each ordinary row (not promotion, not combination child) its promotion discount
        // from the planned deductions of its promotion rows. Under customer or company discount
        // types, the row's price discount total is computed, and the helper chooses whether the
        // promotion discount, the price discount, or both apply.
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        Map<Long, BigDecimal> planeDeductAmountMap = SaleOrderBusinessHelper.getPlaneDeductAmountMap(promotionEntryColl);
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");

        String discountType = ChannelDeployUtil.getPromotionType();
        boolean isTax = getBooleanValue("istax"); // 是否含税 含税模式：单价包含税，不含税模式：单价不包含税；
        for (DynamicObject itemEntryObj : itemEntryColl)
        {
            boolean isSelectPromotionDiscount = false;
            boolean isSelectPriceDiscount = true;
            if(itemEntryObj.getBoolean("ispromotion") || itemEntryObj.getLong("combineparentid") > 0)
                continue;
            long entryId = itemEntryObj.getLong("id");
            BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
            planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;
            if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0)
            {
                BigDecimal priceDiscount = BigDecimal.ZERO;
                if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
                        || PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType))
                {
                    // Tax mode: quantity × unit discount; 3 × 2 gives 6.
                    if (isTax) // 含税 单价已含税
                    {
                        priceDiscount = itemEntryObj.getBigDecimal("approveqty")
                                .multiply(itemEntryObj.getBigDecimal("pricediscount")).setScale(10, BigDecimal.ROUND_HALF_UP); // 优惠价
                    }
                    else
                    {
                        // Non-tax mode converts the discount to tax-inclusive first: rate 13
                        // becomes 0.13, so 3 × 2 × 1.13 = 6.78.
                        BigDecimal taxRate = itemEntryObj.getBigDecimal("taxrate");// 不含税时，用税率将不含税价换算为含税价
                        taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                                BigDecimal.ROUND_HALF_UP);
                        BigDecimal taxPrice = itemEntryObj.getBigDecimal("pricediscount")
                                .multiply(BigDecimalConstants.ONE.add(taxRate));
                        priceDiscount = itemEntryObj.getBigDecimal("approveqty").multiply(taxPrice)
                                .setScale(10, BigDecimal.ROUND_HALF_UP);
                        // 优惠价
                    }
                }
                boolean[] selectDiscount =
                        SaleOrderBusinessHelper.getDiscountType(discountType, priceDiscount, planeDeductAmount);
                isSelectPromotionDiscount = selectDiscount[0];
                isSelectPriceDiscount = selectDiscount[1];
            }
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            BigDecimal promotionDiscount = BigDecimal.ZERO;
            if (isSelectPromotionDiscount)
            {
                // The discount is the smaller of the base and the deduction. The base is taxamount
                // when the price discount also applies, otherwise beforetaxamount. Taxamount 50
                // with deduction 80 gives 50.
                BigDecimal taxAmount = isSelectPriceDiscount
                        ? BigDecimalUtil.toBigDecimal(getValue("taxamount", rowIndex)) : BigDecimalUtil.toBigDecimal(getValue("beforetaxamount", rowIndex));
                if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0)
                {
                    promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);
                    setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
                }
            }
            setValue("promotiondiscount", promotionDiscount, rowIndex);
            // When the price discount is not selected, it is cleared with autoedititementry on, so
            // the edit is not treated as a user change.
            if (!isSelectPriceDiscount)
            {
                setValue("autoedititementry", true);
                setValue("pricediscount", null, rowIndex);
                setValue("autoedititementry", false);
            }
        }
    }

    /**
     * 设置实际抵扣金额
     *
     * @param promotionEntryColl 促销明细
     * @param entryId 订单明细id
     * @param promotionDiscount 促销折扣金额
     */
    private void setActualDeductAmount(DynamicObjectCollection promotionEntryColl, long entryId,
                                       BigDecimal promotionDiscount)
    {
        // Spreads the row's discount over its promotion rows in order: each takes the smaller of
        // its plan and the remainder. A discount of 50 over plans 30 and 40 gives 30, then 20.
        int size = promotionEntryColl.size();
        for (int i = 0; i < size; i++)
        {
            long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
            DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);

            BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
            if (orderEntryId == entryId && promotionDiscount.compareTo(BigDecimal.ZERO) > 0
                    && planeAmount.compareTo(BigDecimal.ZERO) > 0)
            {
                BigDecimal actualAmount;
                if (planeAmount.compareTo(promotionDiscount) <= 0)
                {
                    actualAmount = planeAmount;
                }
                else
                {
                    actualAmount = promotionDiscount;
                }
                this.getModel()
                        .setValue("actualdeductamount", actualAmount, promotionEntryDynObj.getInt("seq") - 1);
                promotionDiscount = promotionDiscount.subtract(planeAmount);
            }
        }
    }

    /**
     * 匹配并生成促销政策明细数据
     *
     * @param orderPromotionEntryList 匹配到的促销明细
     */
    private void createPromotionEntry(List<DynamicObject> orderPromotionEntryList)
    {
        // Replaces promotion rows with the results, copying each property by name. Manual-choice
        // presents start with processstatus 0 and all others with 1. seq is renumbered from 1.
        this.getModel().deleteEntryData("promotion_entry");
        int size = orderPromotionEntryList.size();
        this.getModel().batchCreateNewEntryRow("promotion_entry", orderPromotionEntryList.size());
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");

        DataEntityPropertyCollection propertyColl = promotionEntryColl.getDynamicObjectType().getProperties();
        for (int i = 0; i < size; i++)
        {
            DynamicObject entryDynObj = promotionEntryColl.get(i);
            DynamicObject orderPromotionEntry = orderPromotionEntryList.get(i);
            for (IDataEntityProperty iDataEntityProperty : propertyColl)
            {
                String key = iDataEntityProperty.getName();
                entryDynObj.set(key, orderPromotionEntry.get(key));
            }

            if (orderPromotionEntry.getBoolean("promotionispresent") && orderPromotionEntry.getBoolean("selectpresent"))
            {
                entryDynObj.set("processstatus", "0");
            }
            else
            {
                entryDynObj.set("processstatus", "1");
            }
            entryDynObj.set("seq", i + 1);
        }
        getView().updateView("promotion_entry");
    }

	/**
	 * 显示促销赠品界面
	 * 
	 * @param presentDynObjList : List - 促销赠品对象集合
	 * @param actionId : String - 操作标识
	 */
	private void showPromotionPresentForm(List<DynamicObject> presentDynObjList, String actionId) {
		// Opens ocbsoc_promotionpresent modally with the presents and the amount precision.
		// Closing it reaches closedCallBack under actionId.
		if (!CommonUtils.isNull(presentDynObjList)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ocbsoc_promotionpresent");
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("presentDynObjList", presentDynObjList);
			parameter.setCustomParam("amountprecision", this.getAmtPrecision());
			parameter.setCloseCallBack(new CloseCallBack(this, actionId));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 自动显示促销赠品界面
	 * @param actionId : String - 操作标识
	 */
	private void autoShowPromotionPresentForm(String actionId) {
		// The form opens only when some presents still need a manual choice.
		List<DynamicObject> presentDynObjList = this.getManualSelectPresentDynObjList();
		if (!CommonUtils.isNull(presentDynObjList)) {
			this.showPromotionPresentForm(presentDynObjList, actionId);
		}
	}

	/**
	 * 设置选中促销赠品分录
	 * 
	 * @param jsonArray : JSONArray - jsonArray
	 * @param promotionEntryColl : DynamicObjectCollection - 订单促销分录
	 */
	private Set<Long> setSelectPresentPromotionEntry(JSONArray jsonArray, DynamicObjectCollection promotionEntryColl) {
		// Returns the ids of present rows to keep: automatic presents plus those named in the
		// returned JSON, whose quantity and amount are copied and marked processed. With an empty
		// array, only automatic presents are returned.
		if (CollectionUtils.isEmpty(jsonArray)) {
			return promotionEntryColl.stream().filter(obj -> {return obj.getBoolean("promotionispresent") && !obj.getBoolean("selectpresent");}).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
		}
		Set<Long> selectPromEntryIdSet = new HashSet<Long>(10);
		for (Object object : jsonArray) {
			JSONObject jsonObj = (JSONObject)object;
			for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
				long promEntryId = promotionEntryDynObj.getLong("id");
				// Automatic presents (no manual choice) are kept for every JSON entry, so the set
				// always includes them.
				if (promotionEntryDynObj.getBoolean("promotionispresent") && !promotionEntryDynObj.getBoolean("selectpresent") || promEntryId == jsonObj.getLongValue("promotionentryid")) {
					selectPromEntryIdSet.add(promEntryId);
				}
				if (promEntryId == jsonObj.getLongValue("promotionentryid")) {
					int rowIndex = promotionEntryDynObj.getInt("seq") - 1;
					promotionEntryDynObj.set("presentqty", jsonObj.get("presentqty"));
					this.setValue("presentqty", jsonObj.get("presentqty"), rowIndex);
					promotionEntryDynObj.set("presentsumamount", jsonObj.get("presentsumamount"));
					this.setValue("presentsumamount", jsonObj.get("presentsumamount"), rowIndex);
					this.setValue("processstatus", "1", rowIndex);
				}
			}
		}
		return selectPromEntryIdSet;
	}

	/**
	 * 生成促销赠品商品行
	 * @param promotionEntryColl : DynamicObjectCollection - 订单促销分录
	 * @param selectPromEntryIdSet : Set<Long> - 选中的赠品促销分录Id
	 */
	private void createPresentItemEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		// Adds item rows for kept presents with quantity above 0. Each becomes a promotion row
		// with the present line type, and a present when its price is 0. A plain present and a
		// combination with 2 children need 1 + 1 + 2 = 4 rows.
		List<DynamicObject> selectPresentDynObjList = promotionEntryColl.stream().filter(obj -> {return selectPromEntryIdSet.contains(obj.getLong("id")) && obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0;}).collect(Collectors.toList());
		int entryCount = selectPresentDynObjList.size();
		if (entryCount == 0) {
			return;
		}
		// 设置赠品自动产生订单行
		this.setValue("autoedititementry", true);
		Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<Long, List<DynamicObject>>(16);
		List<Long> itemIdList = selectPresentDynObjList.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p")).collect(Collectors.toList());
		DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(itemIdList.toArray());
		if (!CommonUtils.isNull(combineItemDynColl)) {
			combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
		}
		for (Long itemId : itemIdList) {
			List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
			entryCount += combineItemDynList != null ? combineItemDynList.size() : 0;
		}
		// All rows are created in one batch, and index walks through them, skipping the child rows
		// a combination fills.
		int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", entryCount); // 批量新增订单行
		int index = 0;
		for (DynamicObject promotionEntryDynObj : selectPresentDynObjList) {
			this.setValue("processstatus", "1", promotionEntryDynObj.getInt("seq") - 1);
			// 订单商品行设值
			long selectItemId = DynamicObjectUtils.getPkValue(promotionEntryDynObj, "itemid_p");
			List<DynamicObject> combineItemDynList = combineItemDynMap.get(selectItemId);
			int rowIndex = addRowIndexs[index];
			DynamicObject itemEntryDynObj = this.getModel().getEntryRowEntity("itementry", rowIndex);
			// The promotion row records the seq of the item row created for it in orderentryid.
			this.setValue("orderentryid", itemEntryDynObj.get("seq"), promotionEntryDynObj.getInt("seq") - 1);
			this.setValue("ispromotion", true, rowIndex);
			BigDecimal presentprice = promotionEntryDynObj.getBigDecimal("presentprice");
			this.setValue("ispresent", BigDecimal.ZERO.compareTo(presentprice) == 0 ? Boolean.TRUE : Boolean.FALSE, rowIndex, true);
			this.setValue("orderlinetypeid", 1275450424601722880L, rowIndex);
			if (CommonUtils.isNull(combineItemDynList)) {
				this.setValue("itemid", selectItemId, rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				index++;
				continue;
			} else {
				this.fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				index = index + combineItemDynList.size() + 1;
			}
		}
		// 设置赠品自动产生订单行
		this.setValue("autoedititementry", false);
	}

	/**
	 * 设置添加的赠品对象
	 * @param promotionEntryDynObj : DynamicObject - 订单促销分录对象
	 * @param rowIndex : int - 添加新建行
	 */
	private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {
		this.setValue("unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
		this.setValue("auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"), rowIndex);
		this.setValue("approveqty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
		this.setValue("taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);
		this.setValue("isjoinpromotion", true, rowIndex);
	}

	/**
	 * 删除促销赠品
	 * @param promotionEntryColl : DynamicObjectCollection - 订单促销分录
	 * @param selectPromEntryIdSet : Set<Long> - 选中的赠品促销分录Id
	 */
	private void deletePromotionPresentEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		// Deletes manual-choice presents that were not kept and clears their present flag. A
		// promotion group (policy, group, result seq) left without any present loses all its rows.
		// Remaining rows are renumbered, and promotionupatetime follows whether rows remain.
		Set<Integer> deleteIndexSet = new HashSet<Integer>(10);
		Set<String> promotionGroupNoSet = new HashSet<String>(10);
		for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
			if (promotionEntryDynObj.getBoolean("promotionispresent")
					&& promotionEntryDynObj.getBoolean("selectpresent")
					&& !selectPromEntryIdSet.contains(promotionEntryDynObj.getLong("id"))) {
				deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
				promotionGroupNoSet.add(this.getPromotionGroupNoKey(promotionEntryDynObj));
				promotionEntryDynObj.set("promotionispresent", false);
			}
		}
		Map<String, List<DynamicObject>> promotionEntryMap = promotionEntryColl.stream().collect(Collectors.groupingBy(obj -> getPromotionGroupNoKey(obj)));
		for (Map.Entry<String, List<DynamicObject>> entry : promotionEntryMap.entrySet()) {
			if (promotionGroupNoSet.contains(entry.getKey())) {
				List<DynamicObject> promotionDynObjList = entry.getValue();
				List<DynamicObject> presentDynObjList = promotionDynObjList.stream().filter(obj -> {return obj.getBoolean("promotionispresent");}).collect(Collectors.toList());
				if (CommonUtils.isNull(presentDynObjList)) {
					for (DynamicObject promotionEntryDynObj : promotionDynObjList) {
						deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
					}
				}
			}
		}
		if (!CommonUtils.isNull(deleteIndexSet)) {
			int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
			this.getModel().deleteEntryRows("promotion_entry", deleteIndexs);
			int rowCount = this.getModel().getEntryRowCount("promotion_entry");
			this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
			promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
			int seq = 1;
			for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
				promotionEntryDynObj.set("seq", seq);
				seq++;
			}
		}
	}

	/**
	 * 获取促销组编号键
	 * @param promotionEntryDynObj : DynamicObject - 订单促销分录对象
	 */
	private String getPromotionGroupNoKey(DynamicObject promotionEntryDynObj) {
		// Example key: policy 10, group number 2 and result seq 1 give 10_2_1.
		return DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotionpolicyid") + "_" + DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotiongroupno") + "_" + promotionEntryDynObj.getInt("resultseq");
	}

	/**
	 * 撤销匹配促销
	 */
	private void cancelMatchPromotion() {
		// Removes promotion rows and promotion item rows, clears promotionupatetime, recomputes
		// discounts, restores saved price discounts, clears isjoinpromotion, then saves without
		// auto promotion. Restores run with autoedititementry on, so they do not prompt again.
		DynamicObjectCollection promotionEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
		if (!CommonUtils.isNull(promotionEntryColl)) {
			List<Integer> promoEntryRowIndexList = promotionEntryColl.stream().map(obj -> {return obj.getInt("seq") - 1;}).collect(Collectors.toList());
			this.getModel().deleteEntryRows("promotion_entry", promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
		}
		DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
		if (!CommonUtils.isNull(itemEntryColl)) {
			List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> {return obj.getBoolean("ispromotion");}).map(obj -> {return obj.getInt("seq") - 1;}).collect(Collectors.toList());
			if (!CommonUtils.isNull(itemEntryRowIndexList)) {
				this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
			}
		}
		this.getModel().setValue("promotionupatetime", null);
		this.calculatePromotionDiscount();
		this.setValue("autoedititementry", true);
		for (DynamicObject itemEntryObj : itemEntryColl) {
			int rowIndex = itemEntryObj.getInt("seq") - 1;
			this.setValue("pricediscount", this.getValue("oldpricediscount", rowIndex), rowIndex);
			this.calculateRecBillAmount("taxprice", rowIndex);
			this.setValue("isjoinpromotion", false, rowIndex);
		}
		this.setValue("autoedititementry", false);
		// 有价促销撤销清理价差率
		this.cancelPricediscountByPromotion(itemEntryColl);
		this.autoSave(false);
	}

	/**
	 * 获取金额精度
	 */
	private int getAmtPrecision() {
		// Amount precision of the settlement currency, or 2 without a currency.
		int amountPrecision = 2; // 默认值
		DynamicObject settleCurrencyDynObj = this.getF7Value("settlecurrencyid");
		if (settleCurrencyDynObj != null) {
			amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
		}
		return amountPrecision;
	}

	/**
	 * 触发撤销匹配促销
	 */
	private boolean cancelMatchPromotion(String key, Object oldValue, Object newValue, int rowIndex) {
		// Returns true when a user edit (autoedititementry false) touches a promotion-relevant
		// field after promotions were applied. Draft bills get the confirmation with
		// key_row_old_new as custom value, and other statuses are only logged.
		boolean autoCancel = this.getBooleanValue("autoedititementry");
		Date promotionUpdateTime = this.getDateFieldValue("promotionupatetime");
		boolean isShowConfirm = false;
		if (!autoCancel && promotionUpdateTime != null) { // 非系统自动编辑分录、促销已执行时提示
			String customValue = null; // 自定义值
			String newCustomValue = null; // 新值自定义值
			switch (key) {
			case "ispresent":
			case "reqqty":
			case "assistreqqty":
			case "approveqty":
			case "approveassistqty":
			case "taxprice":
			case "price":
			case "pricediscount":
				customValue = oldValue != null ? oldValue.toString() : null;
				newCustomValue = newValue != null ? newValue.toString() : null;
				isShowConfirm = true;
				break;

			// Dates are written as yyyy-MM-dd HH:mm:ss, F7 values by id and plain values by
			// toString, so each part stays free of underscores.
			case "orderdate":
				customValue = oldValue != null ? DateUtil.getDateFormat((Date)oldValue, "yyyy-MM-dd HH:mm:ss") : null;
				newCustomValue = newValue != null ? DateUtil.getDateFormat((Date)newValue, "yyyy-MM-dd HH:mm:ss") : null;
				isShowConfirm = true;
				break;

			case "auxptyid":
			case "unit":
			case "settlecurrencyid":
			case "stocktype":
			case "saleattrid":
				customValue = oldValue != null ? ((DynamicObject)oldValue).getPkValue().toString() : null;
				newCustomValue = newValue != null ? ((DynamicObject)newValue).getPkValue().toString() : null;
				isShowConfirm = true;
				break;

			case "itemid":
				customValue = oldValue != null ? ((DynamicObject)oldValue).getPkValue().toString() : null;
				if (newValue instanceof DynamicObject) {
					newCustomValue = ((DynamicObject)newValue).getPkValue().toString();
				} else {
					newCustomValue = newValue != null ? newValue.toString() : null;
				}
				isShowConfirm = true;
				break;

			default:
				break;
			}
			if (isShowConfirm) {
				if (SaleOrderStatus.DRAFT.getValue().equals(this.getModel().getDataEntity().getString("billstatus"))) {
					this.showCancelmatchPromotionConfirm(StringUtils.join("_", new Object[]{key, rowIndex, customValue, newCustomValue}));
					this.setValue("autoedititementry", true);
				} else {
					this.showLog(StringUtils.join("_", new Object[]{key, rowIndex, customValue, newCustomValue}));
				}
			}
		}
		return isShowConfirm;
	}

	/**
	 * 撤消匹配提示
	 * @param customValue : String - 参数
	 */
	private void showCancelmatchPromotionConfirm(String customValue) {
		// Only draft bills get the prompt. isCanSubmit becomes false, which makes
		// beforeDoOperation cancel operations.
		if (SaleOrderStatus.DRAFT.getValue().equals(this.getModel().getDataEntity().getString("billstatus"))) {
			this.isCanSubmit = false;
			this.showLog(customValue);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
			this.getView().showConfirm(ResManager.loadKDString("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "SaleOrderEdit_49", "occ-ocbsoc-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					confirmCallBacks, null, customValue);
		}
	}

	/**
	 * 执行促销后台监听
	 */
	private void matchPromotionTask() {
		// Starts a realtime job running the named task class. When its progress form closes,
		// closedCallBack receives taskcloseback.
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("ocbsoc");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("执行促销", "SaleOrderEdit_66", "occ-ocbsoc-formplugin", new Object[0]));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname("kd.occ.ocbsoc.formplugin.saleorder.MatchPromotionTask");
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
	}

	/**
	 * 后台任务回调事件
	 * @param returnData : Object - 回调返回值
	 */
	private void taskCallBack(Object returnData) {
		// Runs matchPromotion once the returned task info says the task ended. An exception is
		// shown as a notice.
		if (returnData == null) {
			return;
		}
		if (returnData instanceof Map) {
			Map<String, Object> result = (Map)returnData;
			if (result.containsKey("taskinfo")) {
				String taskInfoStr = (String)result.get("taskinfo");
				if (StringUtils.isNotEmpty(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if (taskInfo.isTaskEnd()) {
						// 任务执行完后匹配促销
						try {
							this.matchPromotion(this.getModel().getDataEntity().getLong("id"));
						} catch (Exception exc) {
							this.getView().showTipNotification(exc.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * 查询选中商品行的库存
	 */
	private void inventoryQuery() {
		// Collects the item ids of the selected rows and the stock organizations and warehouses of
		// their delivery rows, then opens the inventory query with sale organization and channels.
		int[] selectMaterialRows = ((EntryGrid)this.getControl("itementry")).getSelectRows();
		Set<Long> itemIdSet = new HashSet<Long>(10);
		Set<Long> stockOrgIdSet = new HashSet<Long>(10);
		Set<Long> warehouseIdSet = new HashSet<Long>(10);
		long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"));
		if (selectMaterialRows != null && selectMaterialRows.length > 0) {
			int size = selectMaterialRows.length;
			for (int i = 0; i < size; i++) {
				int rowIndex = selectMaterialRows[i];
				itemIdSet.add(DynamicObjectUtils.getPkValue(this.getEntryF7Value("itementry", "itemid", rowIndex)));
				DynamicObject entryDynObj = this.getModel().getEntryRowEntity("itementry", rowIndex);
				DynamicObjectCollection subEntityColl = entryDynObj.getDynamicObjectCollection("subentryentity");
				for (DynamicObject subDynObj : subEntityColl) {
					stockOrgIdSet.add(DynamicObjectUtils.getPkValue(subDynObj, "sub_stockorgid"));
					warehouseIdSet.add(DynamicObjectUtils.getPkValue(subDynObj, "sub_warehouseid"));
				}
			}
		}
		long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
		long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
		OcocicHelper.showEntityInvetoryQuery(this.getView(), this, "invetoryquery", itemIdSet, stockOrgIdSet, warehouseIdSet, saleOrgId, saleChannelId, orderChannelId);
	}

	/**
	 * 创建付款明细分录新行
	 */
	private void createRecEntityNewEntryRow() {
		// Adds one rebate row per configured receipt offset not yet present. In account use model
		// B, offsets whose account supports items are skipped. Events are paused while offset and
		// account are set.
		DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
		if (!CommonUtils.isNull(offsetDynObjColl)) {
			DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
			Set<Long> offsetIdSet = recEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "receiptoffsetid")).collect(Collectors.toSet());
			boolean isDefined = "B".equals(this.getValue("accountusemodel"));
			List<DynamicObject> offsetDynObjList = offsetDynObjColl.stream()
					.filter(obj -> {return !offsetIdSet.contains(obj.getLong("id")) && (!isDefined || (isDefined && !DynamicObjectUtils.getBoolean(obj, OcdbdReceiptoffset.F_moneyaccountid_issupportitem)));}).collect(Collectors.toList());
			if (!CommonUtils.isNull(offsetDynObjList)) {
				int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", offsetDynObjList.size());
				int index = 0;
				this.triggerChangeEvent = false;
				for (DynamicObject offsetDynObj : offsetDynObjList) {
					int rowIndex = addRowIndexs[index];
					this.setValue("receiptoffsetid", offsetDynObj.getLong("id"), rowIndex);
					this.setValue("accounttypeid", offsetDynObj.getLong("moneyaccountid"), rowIndex);
					index++;
				}
				this.triggerChangeEvent = true;
			}
		}
	}

	/**
	 * 根据行属性设置使用金额
	 */
	private void setUseAmountByRecEntity() {
		// Rebuilds rebate amounts by passing each item row through calculateRecBillAmount as a
		// line type change.
		DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
		if (!CommonUtils.isNull(recEntryColl)) {
			DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
			for (DynamicObject entryDynObj : itemEntryColl) {
				this.calculateRecBillAmount("orderlinetypeid", entryDynObj.getInt("seq") - 1);
			}
		}
	}

    /**
     * 取消促销相关折扣，恢复原价格折扣
     *
     * @param itemEntryColl 商品分录
     */
    private void cancelPricediscountByPromotion(DynamicObjectCollection itemEntryColl) {
        // Restores each row's saved price discount with autoedititementry on, so no cancel prompt
        // appears.
        if (!CommonUtils.isNull(itemEntryColl)) {
            setValue("autoedititementry", true);
            for (DynamicObject itemEntryObj : itemEntryColl) {
                int rowIndex = itemEntryObj.getInt("seq") - 1;
                setValue("pricediscount", getValue("oldpricediscount", rowIndex),
                        rowIndex);
            }

            setValue("autoedititementry", false);
        }
    }

    /**
     * 复制组合上下级
     *
     * @param itemEntrys 分录
     * @param index      行号
     */
    private void copyCombineEntry(DynamicObjectCollection itemEntrys, int index) {
        // On a copied bill, gives a combination row a new id and relinks the following rows of the
        // same combination to it, clearing their price and discount. The scan stops at the next
        // row with the same combination and item.
        DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid",
                index);
        if (isCombEntry(itemDynObj)) {
            DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModelName())
                .getDynamicObjectCollection("itementry")
                .addNew();
            long genLongId = DB.genLongId(newEntry.getDataEntityType().getAlias());
            DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", index);
            combineEntryRow.set("id", genLongId);
            int count = itemEntrys.size() - index;
            for (int row = 1; row < count; row++) {
                int subIndex = index + row;
                DynamicObject entryDynObj = getRowInfo("itementry", subIndex);
                long subCombinationId = DynamicObjectUtils.getPkValue(entryDynObj, "combinationid");
                long parentCombinationId = DynamicObjectUtils.getPkValue(itemEntrys.get(index),
                        "combinationid");
                long subItemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
                long parentItemId = DynamicObjectUtils.getPkValue(itemEntrys.get(index), "itemid");
                if (subCombinationId == parentCombinationId && subItemId != parentItemId) {
                    setValue("combineparentid", genLongId, subIndex);
                    setValue("taxprice", null, subIndex);
                    setValue("pricediscount", null, subIndex);
                }
                if (subCombinationId == parentCombinationId && subItemId == parentItemId) {
                    break;
                }
            }
        }
    }

    /**
     * Tax rates must be active on the order date: active on or before it, and expiring on or after
     * it or never. An empty order date cancels the lookup.
     */
    private void setTaxRateIdEntryF7Select(BeforeF7SelectEvent e) {
        Object orderTime = this.getValue("orderdate");
        if (orderTime == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择订单日期。", "SaleOrderEdit_51", "occ-ocbsoc-formplugin"));
            e.setCancel(true);
            return;
        }
        QFilter activeDateFilter = new QFilter("activedate", "<=", orderTime);
        QFilter expDateFilter = new QFilter("expdate", ">=", orderTime).or(new QFilter("expdate", "is null", null));
        F7Utils.addF7Filter(e, activeDateFilter.and(expDateFilter));
    }

    /**
     * 重置指定冲抵方式分录行的使用金额
     */
    private void clearPaymentRecEntry() {
        // For rebate rows with this fixed receipt offset, the used amount becomes the bill amount
        // when an item line (offset type 1) uses the row's account, and empty otherwise.
        // actualusedamount = used − closed.
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        Set<Long> accountIdSet = itemEntryColl
            .stream()
            .filter(dynObj -> "1"
                .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),
                        "offsettype")))
            .map(dynObj -> DynamicObjectUtils
                .getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
            .collect(Collectors.toSet());
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryColl) {
            if (DynamicObjectUtils.getPkValue(recEntryDynObj,
                    "receiptoffsetid") == 1026781817216422912L) {
                int rowIndex = recEntryDynObj.getInt("seq") - 1;
                setValue("usedamount",
                        accountIdSet
                            .contains(DynamicObjectUtils.getPkValue(recEntryDynObj,
                                    "accounttypeid"))
                                        ? recEntryDynObj.getBigDecimal("billamount")
                                        : null,
                        rowIndex, false);
                BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                BigDecimal closeUsedAmount = recEntryDynObj.getBigDecimal("closeusedamount");
                setValue("actualusedamount", usedAmount.subtract(closeUsedAmount), rowIndex, false);
            }
        }
        triggerChangeEvent = true;
    }

    /**
     * 根据商品分录金额计算返利账户合计
     */
    private void calculateRecBillAmount(String key, int index) {
        // Rebuilds rebate bill amounts from item rows. A user change of line type also sets
        // ispresent. All positive bill amounts are cleared, then for each money account of offset
        // type 1 lines, the first rebate row of that account gets the taxamount sum of
        // non-combination rows.
        switch (key) {
            case "orderlinetypeid":
            case "price":
            case "taxprice":
            case "pricediscount":
            case "promotiondiscount":

                // 行类型默认值
                if (index < 0) {
                    break;
                }
                // A user change of line type marks the row as a present exactly when it is the
                // present line type. Automatic edits leave ispresent alone.
                boolean autoEdit = getBooleanValue("autoedititementry");
                if ("orderlinetypeid".equals(key) && !autoEdit) {
                    // 赠送产品
                    long orderLineTypeId = DynamicObjectUtils
                        .getPkValue(this.getF7Value("orderlinetypeid", index));
                    boolean isPresent = 1275450424601722880L == orderLineTypeId;
                    this.setValue("ispresent", isPresent, index);
                }
                break;
            case "settlecurrencyid":
            case "settleorgid":
            case "balancechannelid":
            case "salechannelid":
            case "accounttypeid":
                break;
            default:
                return;
        }
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // 清空分录
        for (DynamicObject recEntryDynObj : recEntryList) {
            BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
            if (billAmount.compareTo(ZERO) > 0) {
                int rowIndex = recEntryDynObj.getInt("seq") - 1;
                setValue("billamount", null, rowIndex);
                setValue("usedamount", null, rowIndex);
                setValue("tipmsg", null, rowIndex);
                setValue("isenough", Boolean.FALSE, rowIndex);
            }
        }
        Map<Long, List<DynamicObject>> orderLineTypeMap = itemEntryColl.stream()
            .filter(dynObj -> "1"
                .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),
                        "offsettype")))
            .collect(
                    Collectors.groupingBy(
                            dynObj -> DynamicObjectUtils
                                .getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
                                        "moneyaccountid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long accountId = entry.getKey();
            if (accountId == 0) {
                continue;
            }
            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            // Two rows on account 7 with taxamount 100 and 50 give 150 on account 7's first rebate
            // row. A combination parent is left out because its children carry the amounts.
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream()
                .filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid")))
                .map(dynObj -> dynObj.getBigDecimal("taxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> recEntryDynObjList = recEntryList.stream()
                .filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj,
                        "accounttypeid") == accountId)
                .collect(Collectors.toList());
            if (CommonUtils.isNull(recEntryDynObjList)) {
                // 遍历分录，无需报错
                continue;
            }
            DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
            int rowIndex = recEntryDynObj.getInt("seq") - 1;
            setValue("billamount", null, rowIndex);
            setValue("usedamount", null, rowIndex);
            setValue("tipmsg", null, rowIndex);
            setValue("isenough", Boolean.FALSE, rowIndex);

            setValue("billamount", sumTaxAmount, rowIndex);
            // During imports, the bill amount's change logic is called directly.
            if (isFromImport()) {
                propertyChangedByData(null, "billamount", rowIndex, null, sumTaxAmount);
            }
        }
        setRecentryentityEnable(recEntryColl);
    }

    /**
     * 根据金额，设置提示
     *
     * @param rowIndex 行号
     */
    private void setTipMsgByBillAmount(int rowIndex) {
        // Sets the tip and used amount from the bill amount and balance. It skips zero amounts,
        // rows already enough (payment accounts, type C, only while the balance covers the
        // amount), non-draft bills, and payment accounts when payment rebate is off.
        BigDecimal billAmount = BigDecimalUtil.toBigDecimal(getValue("billamount", rowIndex));
        String tipMsg = "";
        if (billAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal availableBalanceAmount = BigDecimalUtil
            .toBigDecimal(getValue("availablebalance", rowIndex));
        boolean isEnough = getBooleanValue("isenough", rowIndex);
        String accountType = DynamicObjectUtils
            .getString(getF7Value("accounttypeid", rowIndex), "accounttype");
        boolean isPayment = "C".equals(accountType);
        if (!isPayment && isEnough // 未超额
                || isPayment && isEnough && availableBalanceAmount.compareTo(billAmount) >= 0 // 打款类型，未超额
                || !SaleOrderStatus.DRAFT.getValue().equals(getModel().getDataEntity().getString("billstatus"))) {
            return;
        }
        if (isPayment && !RebateServiceHelper.isEnablePaymentRebateAccount(getModel().getDataEntity())) {
            return;
        }
        // Balance 100 and amount 80: enough, used 80. Balance 50 and amount 80 on a payment
        // account: the tip asks for 30 more at amount precision, and used falls back to
        // autouserebateamount.
        if (availableBalanceAmount.compareTo(billAmount) >= 0) {
            tipMsg = ResManager.loadKDString("余额充足", "SaleOrderEdit_52", "occ-ocbsoc-formplugin");
            setValue("usedamount", billAmount, rowIndex);
            setValue("isenough", Boolean.TRUE, rowIndex);
        } else {
            if (isPayment) {
                tipMsg = MessageFormat
                    .format(ResManager.loadKDString("订单超额，至少还需打款{0}元",
                            "SaleOrderEdit_53", "occ-ocbsoc-formplugin"),
                            billAmount.subtract(availableBalanceAmount).setScale(getAmtPrecision()));
            } else {
                tipMsg = ResManager.loadKDString("订单超额", "SaleOrderEdit_54", "occ-ocbsoc-formplugin");
            }
            // 通用超额，使用账户额度
            BigDecimal actualRebateAmount = BigDecimalUtil
                .toBigDecimal(getValue("autouserebateamount", rowIndex));
            setValue("usedamount", actualRebateAmount, rowIndex, false);
            setValue("actualusedamount", actualRebateAmount, rowIndex, false);
            setValue("isenough", Boolean.FALSE, rowIndex, true);
            setRecentryTipMsgColor(rowIndex);
        }
        setValue("tipmsg", tipMsg, rowIndex, true);
    }

    /**
     * 设置“使用返利”分录行的控制：是否可以手动输入
     */
    private void setRecentryentityEnable(DynamicObjectCollection recEntryColl) {
        // Applies the per-row rule to every rebate row by its seq.
        for (DynamicObject recEntryDynObj : recEntryColl) {
            setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
        }
    }

    /**
     * 设置“使用返利”分录行的控制：是否可以手动输入
     */
    private void setRecentryentityEnable(int rowIndex) {
        // 行号为负时取首行
        rowIndex = rowIndex < 0 ? 0 : rowIndex;
        // receiptoffsetid is locked for prepayment offsets (type 2), for accounts used by offset
        // type 1 item lines, and for accounts supporting items. usedamount is editable only when
        // the org's rebate use type is 1, the row is editable, the offset is not auto-use, and
        // account use model is A.
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        List<Long> itemAccountIdList = itemEntryColl.stream()
            .filter(dynObj -> "1"
                .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),
                        "offsettype")))
            .map(dynObj -> DynamicObjectUtils
                .getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
            .collect(Collectors.toList());
        // 不可用额度账户
        String type = DynamicObjectUtils
            .getString(getF7Value("receiptoffsetid", rowIndex), "type");
        DynamicObject accountDynObj = getF7Value("accounttypeid", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        // 启用账户冻结 是否可以手工调整已使用金额
        Boolean isEnable = Boolean.TRUE;
        // 冲抵方式不是返利账户时，不可改，明细行不可改
        if ("2".equals(type) // 不可用返利
                || itemAccountIdList.contains(accountId) // 不可用额度账户
                || DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem")) {// 是否支持商品
            isEnable = Boolean.FALSE;
        }
        getView().setEnable(isEnable, rowIndex, "receiptoffsetid");
        // 是否手工调整已使用额度：返利使用方式
        String recUseTypeStr = CustomerParamsUtil.getRecUseType(this.getF7PKValue("saleorgid"));
        boolean isManualAdjust = "1".equals(recUseTypeStr);
        // 账户冻结是否可以手工调整：账户使用中
        boolean isManualUse = !DynamicObjectUtils.getBoolean(
                getF7Value("receiptoffsetid", rowIndex),
                "isautouse");
        // 使用规则：定额
        Boolean isDefined = "A".equals(this.getValue("accountusemodel"));
        this.getView().setEnable(isManualAdjust && isEnable && isManualUse && isDefined, rowIndex,
                "usedamount");
        // 修改字段/行背景
        this.setRecentryTipMsgColor(rowIndex);
    }

    /**
     * 查看账户余额
     */
    private void showViewAccountBalance() {
        // Opens the account flow list for the balance channel, the clicked row's account and the
        // currency. Relation B filters by the sale channel as receive channel, with org and
        // customer 0. Other relations filter by settlement organization and customer.
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setHasRight(true);
        parameter.setBillFormId("occba_flowrecord_layout");
        DynamicObject channelDynObj = this.getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId = DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        int rowIndex = Integer.parseInt(this.getPageCache().get("operationcolumnap"));
        long accountTypeId = DynamicObjectUtils
            .getPkValue(this.getF7Value("accounttypeid", rowIndex));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter filter = new QFilter("channel", "=", channelId);

        // 增加账户类型和结算币别过滤
        filter = filter.and(new QFilter("accout", "=", accountTypeId));
        filter = filter.and(new QFilter("stmcurrency", "=", setCurrencyId));

        // 供货关系为B时按收款渠道过滤
        String supplyRelation = String.valueOf(this.getModel().getValue("supplyrelation"));
        if ("B".equalsIgnoreCase(supplyRelation)) {
            filter = filter.and(new QFilter("org", "=", 0));
            filter = filter.and(new QFilter("customer", "=", 0));
            filter = filter.and(
                    new QFilter("receivechannel", "=",
                            DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"))));
        } else {
            filter = filter.and(new QFilter("org", "=", orgId));
            filter = filter.and(new QFilter("customer", "=", customerId));
        }

        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    /**
     * 查看商品余额
     */
    private void showViewItemBalance() {
        // Opens the supplement list, filtered through the rebate account's customer, organization,
        // channel, account and currency.
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setHasRight(true);
        parameter.setBillFormId("occba_supplement");
        DynamicObject channelDynObj = this.getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId = DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        int rowIndex = Integer.parseInt(this.getPageCache().get("operationcolumnap"));
        long accountTypeId = DynamicObjectUtils
            .getPkValue(this.getF7Value("accounttypeid", rowIndex));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter filter = new QFilter(String.join(".", "rebateaccount", "customer"), "=", customerId);

        // 增加组织、渠道、账户类型和结算币别过滤
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "org"), "=", orgId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "channel"), "=", channelId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "accounttype"), "=", accountTypeId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "setcurrency"), "=", setCurrencyId));

        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    /**
     * Sales organization records of the order channel for the current sale organization, used for
     * saler and department defaults and lookups.
     */
    private List<DynamicObject> getChannelSaleOrgInfoList() {
        return SaleOrderBusinessHelper.getChannelSaleOrgInfoList(this.getF7Value("orderchannelid"),
                DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid")));
    }

    /**
     * 根据标准价和数量，计算标准金额
     *
     * @param rowIndex 行号
     */
    private void setStandardAmount(int rowIndex) {
        BigDecimal standardprice = BigDecimalUtil.toBigDecimal(getValue("standardprice", rowIndex));
        BigDecimal qty = BigDecimalUtil.toBigDecimal(getValue("approveqty", rowIndex));
        // For example, 3 × 1.235 = 3.705 becomes 3.71 at precision 2.
        BigDecimal standardAmount = qty.multiply(standardprice).setScale(getAmtPrecision(), BigDecimal.ROUND_HALF_UP);
        setValue("standardamount", standardAmount, rowIndex);
    }

    /**
     * 获取默认订单行类型
     */
    private long getDefaultOrderlinetypeId() {
        // The default line type is computed by the helper from the whole bill.
        return SaleOrderBusinessHelper.getDefaultOrderlinetypeId(getModel().getDataEntity(true));
    }

    /**
     * 打开商品补充余额
     */
    private void showItemSupplementForm() {
        // Needs balance channel, settlement organization and currency. The chosen rows come back
        // through itemsupplement_select.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbsoc_itemsupplement");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        DynamicObject channelDynObj = this.getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId = DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        if (channelId == 0L || orgId == 0L || setCurrencyId == 0L) {
            this.getView()
                .showTipNotification(
                        ResManager.loadKDString("需要先填写结算组织、结算渠道、结算币别信息，请检查。",
                                "SaleOrderEdit_55",
                                "occ-ocbsoc-formplugin"));
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("channelid", channelId);
        paramMap.put("customerid", customerId);
        paramMap.put("orgid", orgId);
        paramMap.put("currencyid", setCurrencyId);
        parameter.setCustomParams(paramMap);

        parameter.setCloseCallBack(new CloseCallBack(this, "itemsupplement_select"));
        this.getView().showForm(parameter);
    }

    /**
     * 打开返利账户使用详情
     */
    private void showRebateAccountUseForm() {
        // Saves pending changes first. It then passes the bill id, form id, and a map of cash pool
        // to used amount for offset type 1 rows, where a duplicate pool keeps the first amount.
        if (getModel().getDataChanged() && getModel().getDataEntity().getLong("id") > 0) {
            OperationResult result = autoSave(false);
            if (!result.isSuccess()) {
                return;
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("occba_rebateaccountuse");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billid", getModel().getDataEntity().getLong("id"));
        parameter.setCustomParam("billformid", getModel().getDataEntity().getDataEntityType().getName());
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        Map<Long, BigDecimal> cashPoolIdMap = recEntryColl
            .stream()
            .filter(obj -> "1".equals(DynamicObjectUtils
                .getString(obj.getDynamicObject("receiptoffsetid"), "type")))
            .collect(Collectors.toMap(o -> DynamicObjectUtils.getPkValue(o,
                    "cashpoolid"),
                    o -> o.getBigDecimal("usedamount"), (r1, r2) -> r1));
        parameter.setCustomParam("cashpoolids", cashPoolIdMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "rebateaccountuse"));
        this.getView().showForm(parameter);
    }

    /**
     * Refreshes line type locks, promotion button visibility and invoice requirements.
     */
    private void setFieldEnableAndVisible() {
        // 字段显示/隐藏
        setOrderLineTypeEnable();

        setItemEntityFieldVisible();

        setFieldMustInputByInvoiceType();

    }

    /**
     * 根据供货关系，设置结算渠道显示
     */
    private void setSaleChannelVisible() {
        // 供货关系为B时结算渠道必录
        this.setMustInput("salechannelid", "B".equals(this.getValue("supplyrelation")));
        // 供货关系为B时显示结算渠道
        this.getView().setVisible("B".equals(this.getValue("supplyrelation")),
                "salechannelid");
    }

    /***
     * 根据账户使用模式设置字段是否显示
     */
    private void setFieldVisibleByAccountUseModel() {
        // Account use model B hides line type, bill amount and item supplement and shows rebate
        // account use. Other models do the reverse.
        Boolean isDefined = "B".equals(this.getValue("accountusemodel"));
        this.getView().setVisible(!isDefined,"orderlinetypeid", "billamount", "additemsupplement");
        this.getView().setVisible(isDefined,"rebateaccountuse");
    }
    
    /**
     * 供货关系设置 分录显示
     */
    private void setPlaneEntrypanelVisible() {
        boolean isOrg = "A".equals(this.getValue("supplyrelation"));
        this.getView().setVisible(isOrg, PLANE_ENTRYPANEL,"gendeliverplan");
        setMustInput("sub_stockorgid1", isOrg);
    }
    
    /**
     * The promotion button shows only when promotions are on for the sale organization.
     */
    private void setItemEntityFieldVisible() {
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
        boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
        this.getView().setVisible(isOpenPromotion, "bar_promotion");
    }
    
    /**
     * Locks line type on rows whose type's money account supports items, and unlocks the rest.
     */
    private void setOrderLineTypeEnable() {
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        if(CommonUtils.isNull(itemEntryColl)) {
            return;
        }
        List<Long> idList = itemEntryColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid")).collect(Collectors.toList());
        
        QFilter filter = QFilter.join("moneyaccountid", String.join(".","ocdbd_incentiveaccount","id"), new QFilter(String.join(".","ocdbd_incentiveaccount","issupportitem"),"=","1"));
        filter = filter.and(new QFilter("id", "in", idList));
        
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "id", filter.toArray());
        List<Integer> rowIndexList = itemEntryColl.stream().map(dynObj -> dynObj.getInt("seq") - 1).collect(Collectors.toList());
        
        if(!CommonUtils.isNull(dynColl)) {
            List<Long> lineTypeIdList =dynColl.stream().map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
            List<Integer> indexList = itemEntryColl.stream().filter(dynObj -> lineTypeIdList.contains(DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid")))
                    .map(dynObj -> dynObj.getInt("seq") - 1).collect(Collectors.toList());
            
            this.setOrderLineTypeEnable(indexList,Boolean.FALSE);
            
            rowIndexList.removeAll(indexList);
        }
        
        this.setOrderLineTypeEnable(rowIndexList,Boolean.TRUE);
        
    }
    
    private void setOrderLineTypeEnable(List<Integer> rowIndexList,Boolean isEnable) {
        for(Integer rowIndex : rowIndexList) {
            this.getView().setEnable(isEnable, rowIndex, "orderlinetypeid");
        }
    }
    
    /**
     * An invoice type that is set and not 2 requires taker, phone and address, and enables taker
     * and address.
     */
    private void setFieldMustInputByInvoiceType() {
        Object invoiceType = this.getValue("invoicetype");
        boolean isInvoiceInfoRequired = !StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType);
        this.setMustInput("invoeicetakerid", isInvoiceInfoRequired);
        this.setMustInput("invoicephone", isInvoiceInfoRequired);
        this.setMustInput("invoiceaddress", isInvoiceInfoRequired);
        
        this.getView().setEnable(isInvoiceInfoRequired, "invoeicetakerid","invoiceaddress");
    }
    
    /**
     * A row is kneaded only when both the sale-org parameter and the item allow it.
     */
    private void setIsKneadPrice(int rowIndex) {
        boolean paramIsKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        
        boolean isKneadPrice = paramIsKneadPrice && DynamicObjectUtils.getBoolean(itemDynObj, "iskneadprice");
        this.setValue("iskneadprice", isKneadPrice, rowIndex);
    }
    
    /**
     * 获取组合品拆分时 源头行id（变更单取源单分录id）
     * @param rowIndex
     */
    private long getCombineParentId(int rowIndex) {
        // The id children use to find their parent. On a change bill, a positive source entry id
        // is used instead of the row id.
        DynamicObject itemEntryDynObj = this.getRowInfo("itementry", rowIndex);
        long entryId = DynamicObjectUtils.getPkValue(itemEntryDynObj);
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(this.getModel().getDataEntity().getDataEntityType().getName());
        if(isChangeBill) {
            long entrySrcId = DynamicObjectUtils.getPkValue(itemEntryDynObj, "billentrysrcid");
            if(entrySrcId > 0) {
                entryId = entrySrcId;
            }
        }
        
        return entryId;
    }

    /***
     * 字段赋值统一根调用
     * 
     * @param key
     * @param value
     */
    private void setValueByImport(String key, Object value) {
        // Sets a header value, treating 0 as empty. During import an existing value wins, and its
        // change logic runs directly. Otherwise the value is set normally.
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if (this.getValue(key) == null) {
                this.setValue(key, value);
            } else {
                this.propertyChangedByData(null, key, 0, null, this.getValue(key));
            }
        } else {
            this.setValue(key, value);
        }

    }

    /**
     * Row variant: during import the value goes only into an empty or zero cell, and change logic
     * always runs with the cell's value.
     */
    private void setValueByImport(String key, Object value, int rowIndex) {
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if ((this.getValue(key, rowIndex) == null) || (this.getValue(key, rowIndex) instanceof BigDecimal && BigDecimalUtil.toBigDecimal(this.getValue(key, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(key, value, rowIndex);
            }
            this.propertyChangedByData(null, key, rowIndex, null, this.getValue(key, rowIndex));
            
        } else {
            this.setValue(key, value, rowIndex);
        }
    }

    /**
     * Like the row variant, but during import change logic runs only when isTriggerChangeEvent is
     * true.
     */
    private void setValueByImport(String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if ((this.getValue(key, rowIndex) == null) || (this.getValue(key, rowIndex) instanceof BigDecimal && BigDecimalUtil.toBigDecimal(this.getValue(key, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(key, value, rowIndex, isTriggerChangeEvent);
            }
            if(isTriggerChangeEvent) {
                this.propertyChangedByData(null, key, rowIndex, null, this.getValue(key, rowIndex));
            }
        } else {
            this.setValue(key, value, rowIndex, isTriggerChangeEvent);
        }
    }
    
    /**
     * <br>Description:自动下单订单渠道(orderchannelid)验证
     *
     * @param sourceDataMap
     */
    private DynamicObject verifyOrderChannelByAutoOrder(Map<String,Object> sourceDataMap) {
        // The imported order channel must be one the current user may use. The list is cached in
        // the page cache as JSON for later rows. importprop names the field used for lookup.
        DynamicObject dataDynObj = null;
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("orderchannelid"));
        
        String cacheKey = "getAuthorizedChannelIdList";
        List<Long> channelIdList = null;
        if (!CommonUtils.isNull(getPageCache().get(cacheKey))) {
            channelIdList = SerializationUtils.fromJsonString(getPageCache().get(cacheKey), List.class);
        } else{
            channelIdList = CUserHelper.getAuthorizedChannelIdList(UserUtil.getCurrUserId());
            getPageCache().put(cacheKey, SerializationUtils.toJsonString(channelIdList));
        }
        
        if(!CommonUtils.isNull(channelIdList)) {
            String orderChannelProp = (String)orderChannelMap.get("importprop");
            QFilter filter = new QFilter("id", "in", channelIdList);
            
            filter = filter.and(orderChannelProp,"=",orderChannelMap.get(orderChannelProp));
            dataDynObj = CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderchannelid", "ocdbd_channel", null, filter.toArray(), true, tempCache);
        }
        
        return dataDynObj;
        
    }
    
    /**
     * <br>Description:手工下单订单渠道(orderchannelid)验证
     *
     * @param sourceDataMap
     */
    private DynamicObject verifyOrderChannelByManualOrder(Map<String,Object> sourceDataMap) {
        // Manual orders need a channel authorization for the sale organization and order channel,
        // authorized for the user, with the channel audited and enabled and the authorization
        // enabled.
        Map<String, Object> saleOrgMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("saleorgid"));
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("orderchannelid"));
        
        String saleOrgProp = (String)saleOrgMap.get("importprop");
        String orderChannelProp = (String)orderChannelMap.get("importprop");
        Object saleOrg = saleOrgMap.get(saleOrgProp);
        Object orderChannel = orderChannelMap.get(orderChannelProp);
        
        QFilter filter = new QFilter(String.join(".","saleorg",saleOrgProp), "=", saleOrg);
        filter = filter.and(String.join(".","orderchannel",orderChannelProp),"=",orderChannel);
        filter = filter.and(CUserHelper.getAuthorizedChannelFilter(String.join(".", "orderchannel","id")));
        filter = filter.and(String.join(".", "orderchannel", "status"), "=", StatusEnum.AUDIT.getValue());
        filter = filter.and(String.join(".", "orderchannel", "enable"), "=", EnableStatusEnum.ENABLE.getValue());
        filter = filter.and("enable","=",EnableStatusEnum.ENABLE.getValue());
        return CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderchannelid", "ocdbd_channel_authorize", null, filter.toArray(), true, tempCache);
    }
    
    /**
     * 获取补充单行单别数据（资金账户不支持物品或无资金账户）
     * @param sourceDataMap
     */
    private DynamicObject verifySupplementItem(Map<String,Object> sourceDataMap) {
        // Accepts line types whose money account does not support items, or that have none.
        Map<String, Object> orderLineTypeMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("orderlinetypeid"));
        String orderLineTypeProp = (String)orderLineTypeMap.get("importprop");
        Object orderLineType = orderLineTypeMap.get(orderLineTypeProp);
        
        QFilter filter = new QFilter(orderLineTypeProp, "=", orderLineType);
        
        QFilter accountfilter = new QFilter(String.join(".", "moneyaccountid","issupportitem"),"=","0");
        accountfilter = accountfilter.or(new QFilter("moneyaccountid", "=", 0L));
        
        filter = filter.and(accountfilter);
        
        return CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderlinetypeid", "ocdbd_orderlinetype", null, filter.toArray(), true, tempCache);
    }
    
    /**
     * The tip text is black when the row is enough, red otherwise.
     */
    private void setRecentryTipMsgColor(int rowIndex) {
        ArrayList<CellStyle> cellStyleList = new ArrayList<>(1);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey("tipmsg");
        cellStyle.setForeColor("#000000");
        
        if(!this.getBooleanValue("isenough", rowIndex)) {
            cellStyle.setForeColor("#ff5257");
        }
        
        cellStyleList.add(cellStyle);
        EntryGrid entryGridControl = (EntryGrid) this.getControl("recentryentity");
        entryGridControl.setCellStyle(cellStyleList);
    }

    /**
     * 订货渠道F7选择
     * @param e
    */
    private void setOrderChannelIdF7Select(BeforeF7SelectEvent e) {
        // Order channel lookups need a sale organization first.
        if (this.getF7PKValue("saleorgid") == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售组织。", "SaleOrderEdit_0", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }
        F7Utils.addF7Filter(e, getOrderChannelFilter());
    }
    
    
    /**
     * 业务员F7选择
     * @param e
     */
    private void setSalerIdF7Select(BeforeF7SelectEvent e) {
        // Salers are limited to those of the channel's sales organization records, ignoring 0. If
        // none remain, no extra filter is added.
        Object orderChannelId = this.getF7PKValue("orderchannelid");
        if (orderChannelId == null) {
            e.setCancel(true);
            LocaleString fieldName = this.getModel().getDataEntityType().getProperty("orderchannelid").getDisplayName();
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("请先选择{0}。", "SaleOrderEdit_59", "occ-ocbsoc-formplugin", new Object[0]), fieldName));
            return;
        }

        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
        if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
            Set<Long> salerIdSet = channelSaleOrgInfoList.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saler")).collect(Collectors.toSet());
            salerIdSet.remove(0L);
            if (!CommonUtils.isNull(salerIdSet)) {
                F7Utils.addF7Filter(e, new QFilter("id", "in", salerIdSet));
            }
        }
    }
    
    /**
     * 销售部门F7选择
     * @param e
     */
    private void setDepartmentIdF7Select(BeforeF7SelectEvent e) {
        // Departments are limited to the saler's admin organizations.
        DynamicObject saler = this.getF7Value("salerid");
        if (saler == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务员。", "SaleOrderEdit_2", "occ-ocbsoc-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
            F7Utils.addF7Filter(e,new QFilter("id","in",UserUtil.getAdminOrgIDs(saler.getPkValue())));
        }
    }
    
    /**
     * 所属区域F7选择
     * @param e
     */
    private void setRegionIdF7Select(BeforeF7SelectEvent e) {
        // Regions are the department's superior organizations within the org pattern named by the
        // parameter.
        DynamicObject departmentDynObj = this.getF7Value("departmentid");
        if (departmentDynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售部门。", "SaleOrderEdit_56", "occ-ocbsoc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        long departmentId = DynamicObjectUtils.getPkValue(departmentDynObj);
        List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId);
        
        
        QFilter regionFilter = new QFilter("id", "in", orgParentIdList);
        regionFilter = regionFilter.and("orgpattern", "=", SysParamsUtil.getOrgPatternId());
        
        F7Utils.addF7Filter(e, regionFilter);
    }
    
    /**
     * 单据类型F7选择
     * @param e
     */
    @SuppressWarnings("unchecked")
    private void setBillTypeIdF7Select(BeforeF7SelectEvent e) {
        // Valet orders offer bill types with customer owner A and trade type other than E or G.
        // For other orders the set stays empty and no filter is added.
        Object valetOrder = this.getValue("isvaletorder");
        Set<Object> billTypeIdSet = new HashSet<>(10);
        Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
        DynamicObject dynObj;
        for (Map.Entry<Object, DynamicObject> entry :  billTypeMap.entrySet()) {
            long billTypeId = (long) entry.getKey();
            dynObj =  BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder",billTypeId);
            
            String tradetype = DynamicObjectUtils.getString(dynObj, "tradetype");
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            
            if("A".equalsIgnoreCase(customerOwner) && "1".equals(valetOrder) && !"E".equals(tradetype) && !"G".equals(tradetype)){
                billTypeIdSet.add(billTypeId);
            }
        }
        
        if (!CommonUtils.isNull(billTypeIdSet)) {
            QFilter filter = new QFilter("id", "in", billTypeIdSet);
            F7Utils.addF7Filter(e,filter);
        }
    }
    
    /**
     * 销售明细 物品F7选择
     * @param e
     */
    private void setItemIdEntryF7Select(BeforeF7SelectEvent e) {
        // Item lookups need an order channel. The close is routed to item_select, so a
        // multi-selection creates rows.
        DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
        if (orderChannelDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择订货渠道。", "SaleOrderEdit_4", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }
        F7Utils.addItemF7Filter(e, this.getItemSaleControlVO());
        FormShowParameter parameter = e.getFormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, "item_select"));
        e.setFormShowParameter(parameter);
    }
    
    /**
     * Item status is checked when the parameter contains 2.
     */
    protected boolean getIsVerifyItemStatus() {
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        return itemStatusControl.contains("2");// 销售
    }
    
    /**
     * 单位F7选择
     * @param e
     * @param rowIndex
     */
    private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        // Units are limited to the material's unit list of type 1. Assist units use type 2 below.
        if (!this.verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        //固定
        Object materialId = this.getEntryF7PKValue("itementry", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", rowIndex);
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId==null?0L:Long.valueOf(materialId.toString()),
                baseUnitId==null?0L:Long.valueOf(baseUnitId.toString()),"1");
        QFilter fixconFilter = new QFilter("id","in",fixconunitlist);
        F7Utils.addF7Filter(e,fixconFilter);
    }
    
    /**
     * 辅销单位F7选择
     * @param e
     * @param rowIndex
     */
    private void setAssistUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        if (!this.verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        //浮动
        Object materialId = this.getEntryF7PKValue("itementry", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", rowIndex);
        List<Long> floatconunitlist = QueryUtil.getAssistMUListResult(materialId==null?0L:Long.valueOf(materialId.toString()),
                baseUnitId==null?0L:Long.valueOf(baseUnitId.toString()),"2");
        QFilter floatconFilter = new QFilter("id","in",floatconunitlist);
        F7Utils.addF7Filter(e,floatconFilter);
    }
    
    /**
     * 发货库存F7选择
     * @param e
     * @param key
     * @param rowIndex
     */
    private void setWarehouseIdEntryF7Select(BeforeF7SelectEvent e, String key, int rowIndex) {
        // The stock organization is read from the delivery row or the copy row, depending on which
        // warehouse field is looked up.
        DynamicObject stockOrgDynObj ="sub_warehouseid".equals(key) ? 
                this.getEntryF7Value("subentryentity", "sub_stockorgid", rowIndex) :
                this.getEntryF7Value("plane_entry", "sub_stockorgid1", rowIndex);
        if (stockOrgDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择发货库存组织。", "SaleOrderEdit_3", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }

        Set<Long> warehouseIdSet = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgDynObj.getLong("id"));

        F7Utils.addF7Filter(e, new QFilter("id", "in", warehouseIdSet));
        
    }
    
    /**
     * 冲销项F7选择，排除已选数据
     * @param e
     */
    private void setReceiptOffsetIdEntryF7Select(BeforeF7SelectEvent e) {
        // Offsets of type 1 or 4, excluding offsets already on a rebate row.
        QFilter qFilter = new QFilter("type", "in", new String[] { "1", "4" });
        F7Utils.addF7Filter(e, qFilter);
        
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        Set<Long> idSet = recEntityColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "receiptoffsetid")).collect(Collectors.toSet());
        if(!CommonUtils.isNull(idSet)) {
            qFilter = new QFilter("id", "not in", idSet);
            F7Utils.addF7Filter(e, qFilter);
        }
    }
    
    /**
     * 补充单F7过滤
     * @param e
     */
    private void setOrderLineTypeIdEntryF7Select(BeforeF7SelectEvent e) {
        //行单别过滤 冲销类型为2/0 或 资金账户不支持物品
        QFilter filter = QFilter.join("moneyaccountid", String.join(".","ocdbd_incentiveaccount","id"), new QFilter(String.join(".","ocdbd_incentiveaccount","issupportitem"),"=","0"));
        
        // Line types with offset type 2 or 0, or whose money account does not support items.
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "moneyaccountid", filter.toArray());
        
        QFilter qfilter = new QFilter("offsettype", "in", new String[] { "2", "0" });
        if(!CommonUtils.isNull(dynColl)) {
            Set<Long> accountIdSet = dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid")).collect(Collectors.toSet());
            qfilter = qfilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
        }
        
        F7Utils.addF7Filter(e, qfilter);
    }
    
    
    /**
     * 单据类型对应的Key
     */
    private String getBillTypeIdKey() {
        // Field key of the bill type on this form, from the base plugin.
        return this.getBillTypeFieldId();
    }

  /**
   * Bill types whose customer owner matches the supply relation.
   */
  private void setBillTypeDataF7Select(BeforeF7SelectEvent e)
  {
    Set billTypeIdSet = new HashSet(10);
    Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
    Object supplyRelation = getValue("supplyrelation");
    for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
      long billTypeId = ((Long)entry.getKey()).longValue();
      DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", billTypeId);
      String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
      if (((("A".equals(supplyRelation)) && ("A".equalsIgnoreCase(customerOwner))) || (("B".equals(supplyRelation)) && ("B".equalsIgnoreCase(customerOwner))))) {
        billTypeIdSet.add(Long.valueOf(billTypeId));
      }
    }
    if (!CommonUtils.isNull(billTypeIdSet)) {
      QFilter filter = new QFilter("id", "in", billTypeIdSet);
      F7Utils.addF7Filter(e, filter);
    }
  }

  protected void setDefaultValueByBillTypeData()
  {
    long billTypeId = DynamicObjectUtils.getPkValue(getF7Value("billtypedata"));
    setBillParametersByBillTypeId(billTypeId);
  }

  /**
   * Deletes rows whose items the helper reports, and shows the reasons in one dialog.
   */
  private void verifySaleControlItemId() {
    Map<Long, String> itemIdMsgMap = SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder(getModel().getDataEntity(true));
    StringBuilder contentSb = new StringBuilder();
    for (Map.Entry<Long, String> entryMap : itemIdMsgMap.entrySet()) {
      contentSb.append(entryMap.getValue()).append("\n");
    }
    if (contentSb.length() > 0) {
      DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
      int size = itemEntryColl.size();
      Set<Integer> deleteIndexSet = new HashSet<>(size);
      for (int i = 0; i < size; i++) {
        DynamicObject entryDynObj = itemEntryColl.get(i);
        if (!StringUtils.isNotNull(itemIdMsgMap.get(Long.valueOf(DynamicObjectUtils.getPkValue(entryDynObj, "itemid")))))
          continue;
        deleteIndexSet.add(Integer.valueOf(i));
      }

      int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
      getModel().deleteEntryRows("itementry", deleteIndexs);

      getView().showConfirm(ResManager.loadKDString("可销商品范围校验", "SaleOrderEdit_57", "occ-ocbsoc-formplugin", new Object[0]), contentSb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
    }
  }

  private boolean isShowPresent() {
    return !(CommonUtils.isNull(getManualSelectPresentDynObjList()));
  }

  /**
   * Presents still waiting for a manual choice: present, selectable, processstatus 0.
   */
  private List<DynamicObject> getManualSelectPresentDynObjList() {
    DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
    return ((List)promotionEntryColl.stream()
      .filter(obj -> ((obj.getBoolean("promotionispresent")) && (obj.getBoolean("selectpresent")) && ("0".equals(obj.getString("processstatus")))))
      .collect(Collectors.toList()));
  }

  /**
   * Rebate footer sums subtract offset type 3 rows. The item footer is rewritten only for summed
   * fields, taxprice or pricediscount, and only when a combination row exists. Sums then skip
   * parents, so parent 100 with children 60 and 40 shows 100, not 200.
   */
  private void setItemEntrySumField(String fieldKey) {
    if ("usedamount".equals(fieldKey)) {
      DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
      EntryGrid grid = (EntryGrid)getView().getControl("recentryentity");

      for (String fieldStr : RECENTRYSUMFIELDSTRS) {
        Map map = new HashMap();
        BigDecimal value = recEntryColl.stream()
          .map(obj -> ("3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
          ? obj.getBigDecimal(fieldStr).negate() : obj.getBigDecimal(fieldStr))
          .reduce(BigDecimal.ZERO, BigDecimal::add);
        map.put(fieldStr, value.stripTrailingZeros().toPlainString());
        grid.setFloatButtomData(map);
      }

    } else {
      List fieldList = Arrays.asList(ITEMENTRYSUMFIELDSTRS);
      if ((!fieldList.contains(fieldKey)) && (!"taxprice".equals(fieldKey)) && (!"pricediscount".equals(fieldKey))) {
        return;
      }

      DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
      List combEntryList = (List)itemEntryColl.stream()
        .filter(obj -> isCombEntry(obj.getDynamicObject("itemid"))).collect(Collectors.toList());
      if (CommonUtils.isNull(combEntryList)) {
        return;
      }
      List<DynamicObject> entryList = (List)itemEntryColl.stream()
        .filter(obj -> !(isCombEntry(obj.getDynamicObject("itemid")))).collect(Collectors.toList());
      EntryGrid grid = (EntryGrid)getView().getControl("itementry");

      for (String fieldStr : ITEMENTRYSUMFIELDSTRS) {
        Map map = new HashMap();
        BigDecimal value = entryList.stream()
          .map(obj -> obj.getBigDecimal(fieldStr))
          .reduce(BigDecimal.ZERO, BigDecimal::add);
        map.put(fieldStr, value.stripTrailingZeros().toPlainString());
        grid.setFloatButtomData(map);
      }
    }
  }

  /**
   * Invokes save with the save message off and the has-right flags. Auto promotion is skipped
   * unless requested.
   */
  private OperationResult autoSave(boolean isAutoPromotion)
  {
    getView().getPageCache().put(PARAM_HASRIGHT, "true");
    OperateOption paramOperateOption = OperateOption.create();
    paramOperateOption.setVariableValue("notShowSaveMessage", "true");
    paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
    if (!isAutoPromotion)
      paramOperateOption.setVariableValue("ignoreautopromotion", String.valueOf(true));
    OperationResult operationResult = getView().invokeOperation("save", paramOperateOption);
    getView().getPageCache().remove(PARAM_HASRIGHT);
    return operationResult;
  }

  /**
   * isjoinpromotion is true on rows referenced by processed promotion rows.
   */
  private void setIsJoinPromotionByPromotionEntry() {
    DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
    DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
    Set orderEntryIdSet = (Set)promotionEntryColl.stream()
      .filter(obj -> "1".equals(obj.getString("processstatus")))
      .map(obj -> Long.valueOf(obj.getLong("orderentryid")))
      .collect(Collectors.toSet());
    for (DynamicObject itemEntryObj : itemEntryColl) {
      long entryId = itemEntryObj.getLong("id");
      int rowIndex = itemEntryObj.getInt("seq") - 1;
      setValue("isjoinpromotion", Boolean.valueOf(orderEntryIdSet.contains(Long.valueOf(entryId))), rowIndex);
    }
  }

  private boolean isAutoPromotion() {
    long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
    boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
    boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
    return ((isOpenPromotion) && (isOpenAutoPromotion));
  }

  /**
   * Logs the custom value, bill status and number with the current call stack.
   */
  private void showLog(String customValue) {
    Throwable ex = new Throwable();
    StackTraceElement[] stack = ex.getStackTrace();
    if (!(CommonUtils.isNull(stack))) {
      StringBuilder sb = new StringBuilder();
      sb.append("cancelMatchPromotion begin:").append(
        StringUtils.join("_", new Object[] { customValue, getModel().getDataEntity().getString("billstatus"), getModel().getDataEntity().getString("billno") }));
      for (StackTraceElement stackTraceElement : stack) {
        sb.append(stackTraceElement.getClassName());
        sb.append(stackTraceElement.getFileName());
        sb.append(stackTraceElement.getLineNumber());
        sb.append(stackTraceElement.getMethodName()).append("\n");
      }
      log.info(sb.toString());
    }
  }

  /**
   * Item sale control is by sale channel when one is set, otherwise by sale organization.
   */
  private ItemSaleControlVO getItemSaleControlVO()
  {
    long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
    long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));

    boolean isVerifyItemStatus = getIsVerifyItemStatus();

    ItemSaleControlTypeEnum itemSaleControlType = ItemSaleControlTypeEnum.BYSALEORG;
    if (saleChannelId > 0L) {
      itemSaleControlType = ItemSaleControlTypeEnum.BYSALECHANNEL;
    }

    return new ItemSaleControlVO(saleOrgId, saleChannelId, orderChannelId, itemSaleControlType, isVerifyItemStatus);
  }

  /**
   * Presents, check mode 0, and prices at or above the lowest price pass. Mode 1 asks for
   * confirmation and blocks operations. Mode 2 reverts and refuses, so lowest 10 and entered 9
   * restores the old price.
   */
  private boolean verifyTaxPrice(Object oldValue, int rowIndex)
  {
    String isLowPriceCheck = SysParamsUtil.isLowPriceCheck();
    BigDecimal taxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
    BigDecimal lowestPrice = BigDecimalUtil.toBigDecimal(getValue("lowestprice", rowIndex));

    if ((getBooleanValue("ispresent", rowIndex)) || ("0".equals(isLowPriceCheck)) || (taxPrice.compareTo(lowestPrice) >= 0)) {
      return true;
    }
    if ("1".equals(isLowPriceCheck)) {
      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("taxprice", this);
      BigDecimal oldTaxPrice = BigDecimalUtil.toBigDecimal(oldValue);
      String customValue = StringUtils.join("_", new Object[] { "taxprice", Integer.valueOf(rowIndex), oldTaxPrice, taxPrice });
      this.isCanSubmit = false;

      getView().showConfirm(ResManager.loadKDString("含税单价不能低于最低限价，确认修改吗？", "SaleOrderEdit_60", "occ-ocbsoc-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);

    }
    else if ("2".equals(isLowPriceCheck)) {
      setValue("taxprice", oldValue, rowIndex, false);
      getView().showTipNotification(ResManager.loadKDString("含税单价不能低于最低限价。", "SaleOrderEdit_61", "occ-ocbsoc-formplugin", new Object[0]));
      return false;
    }
    return true;
  }

  /**
   * Builds one parameter per row and queries once, then finds each row's result by customer key. A
   * missing result shows 0.
   */
  private void showAvailableOrgStock(int[] selectRows) {
    int size = selectRows.length;
    List availableParamList = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableOrgStockParamVO paramVO = getAvailableOrgStockParamVO(rowIndex);
      availableParamList.add(paramVO);
    }
    Map availableStockMap = SaleOrderMatchInventoryHelper.queryAvailableOrgStock(availableParamList);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableOrgStockParamVO paramVO = getAvailableOrgStockParamVO(rowIndex);
      BigDecimal availableQty = BigDecimal.ZERO;
      if (availableStockMap.containsKey(paramVO.getCustomerKey())) {
        availableQty = ((AvailableOrgStockResultVO)availableStockMap.get(paramVO.getCustomerKey())).getAvailableQty();
      }
      setValue("availableqty", availableQty.stripTrailingZeros().toPlainString(), rowIndex);
    }
  }

  private AvailableOrgStockParamVO getAvailableOrgStockParamVO(int rowIndex) {
    DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
    long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
    long adminDivisionId = 0L;
    // The address is used only when the field has text.
    String adminDivisionIdStr = DynamicObjectUtils.getString(entryDynObj, "entryaddressid");
    if (StringUtils.isNotEmpty(adminDivisionIdStr)) {
      adminDivisionId = DynamicObjectUtils.getPkValue(entryDynObj, "entryaddressid");
    }
    long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
    long materialId = DynamicObjectUtils.getPkValue(entryDynObj, "materialid");
    long auxPtyId = DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid");
    long invtypeId = DynamicObjectUtils.getPkValue(entryDynObj, "stocktype");

    AvailableOrgStockParamVO paramVO = new AvailableOrgStockParamVO(saleOrgId, adminDivisionId, itemId, materialId, auxPtyId, invtypeId);
    paramVO.setUnitId(DynamicObjectUtils.getPkValue(entryDynObj, "unit"));
    paramVO.setBaseUnitId(DynamicObjectUtils.getPkValue(entryDynObj, "baseunit"));

    return paramVO;
  }

  private AvailableChannelStockParamVO getAvailableChannelStockParamVO(int rowIndex) {
    DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
    long channelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
    long materialId = DynamicObjectUtils.getPkValue(entryDynObj, "materialid");
    long auxPtyId = DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid");
    long baseUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "baseunit");
    long unitId = DynamicObjectUtils.getPkValue(entryDynObj, "unit");
    return new AvailableChannelStockParamVO(channelId, itemId, materialId, auxPtyId, baseUnitId, unitId);
  }

  private void showAvailableChannelStock(int[] selectRows) {
    int size = selectRows.length;
    List availableParamList = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableChannelStockParamVO paramVO = getAvailableChannelStockParamVO(rowIndex);
      availableParamList.add(paramVO);
    }
    Map availableStockMap = SaleOrderMatchInventoryHelper.queryAvailableChannelStock(availableParamList);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableChannelStockParamVO paramVO = getAvailableChannelStockParamVO(rowIndex);
      BigDecimal availableQty = BigDecimal.ZERO;
      if (availableStockMap.containsKey(paramVO.getCustomerKey())) {
        availableQty = ((AvailableChannelStockResultVO)availableStockMap.get(paramVO.getCustomerKey())).getAvailableQty();
      }
      setValue("availableqty", availableQty.stripTrailingZeros().toPlainString(), rowIndex);
    }
  }

  /**
   * Chooses text for a quantity by three bands checked in order: above enoughqty, within
   * (tensionbeginqty, tensionendqty], at or below stockoutqty. Show type 1 uses the configured
   * text, otherwise the number; tension 0–10 with type 1 and quantity 5 shows tensionshowvalue.
   * Outside enabled bands, the text is empty.
   */
  private String getStockQtyShowValue(DynamicObject customerParam, BigDecimal availableQty) {
    String qtyStr = "";
    boolean enableEnough = DynamicObjectUtils.getBoolean(customerParam, "enableenough");

    boolean enableTension = DynamicObjectUtils.getBoolean(customerParam, "enabletension");

    boolean enableStockout = DynamicObjectUtils.getBoolean(customerParam, "enablestockout");

    if ((enableEnough) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "enoughqty")) > 0))
    {
      if ("1".equals(DynamicObjectUtils.getString(customerParam, "enoughshowtype")))
        qtyStr = DynamicObjectUtils.getString(customerParam, "enoughshowvalue");
      else {
        qtyStr = availableQty.stripTrailingZeros().toPlainString();
      }

    }
    else if ((enableTension) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "tensionbeginqty")) > 0) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "tensionendqty")) <= 0))
    {
      if ("1".equals(DynamicObjectUtils.getString(customerParam, "tensionshowtype")))
        qtyStr = DynamicObjectUtils.getString(customerParam, "tensionshowvalue");
      else {
        qtyStr = availableQty.stripTrailingZeros().toPlainString();
      }

    }
    else if ((enableStockout) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "stockoutqty")) <= 0))
    {
      if ("1".equals(DynamicObjectUtils.getString(customerParam, "stockoutshowtype")))
        qtyStr = DynamicObjectUtils.getString(customerParam, "stockoutshowvalue");
      else {
        qtyStr = availableQty.stripTrailingZeros().toPlainString();
      }

    }

    return qtyStr;
  }

  /**
   * Item ids of the given rows, collected only when merged pricing is on.
   */
  private Set<Long> getMergeItemIdSet(int[] selectRows) {
    Set itemIdSet = new HashSet(selectRows.length);
    if (SysParamsUtil.isMerGetPrice()) {
      for (int rowIndex : selectRows) {
        DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
        itemIdSet.add(Long.valueOf(DynamicObjectUtils.getPkValue(entryDynObj, "itemid")));
      }
    }
    return itemIdSet;
  }

  /**
   * Reprices the first ordinary row of each given item. Each id is removed from the caller's set
   * once used, so only one row per item is priced.
   */
  private void setMergePrice(Set<Long> itemIdSet) {
    if ((!SysParamsUtil.isMerGetPrice()) || (CommonUtils.isNull(itemIdSet))) {
      return;
    }
    DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
    SaleOrderFetchTaxPriceForm fetchTaxPrice = new SaleOrderFetchTaxPriceForm(getView());
    for (DynamicObject entryDynObj : itemEntryColl) {
      int rowIndex = entryDynObj.getInt("seq") - 1;
      if ((entryDynObj.getBoolean("ispresent")) || (entryDynObj.getBoolean("ispromotion")) || 
        (entryDynObj.getLong("combineparentid") > 0L))
        continue;
      long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
      if (!(itemIdSet.remove(Long.valueOf(itemId))))
        continue;
      fetchTaxPrice.fetchTaxPrice(rowIndex, itemEntryColl.size());
    }
  }

  /**
   * The rebate account type follows the supply relation: B for B, A otherwise.
   */
  private void setRebateAccountType(Object supplyRelation)
  {
    if("B".equals(supplyRelation))
      setValue("rebateaccounttype","B");
    else
      setValue("rebateaccounttype","A");
  }

}
