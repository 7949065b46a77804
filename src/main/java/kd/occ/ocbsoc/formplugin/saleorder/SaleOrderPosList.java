/*
 * Lists POS sale orders and opens each one in its own tab, allowing only one open tab per order.
 * Rows are limited to channels the user is authorized for and to non-credit orders. The new action
 * and the open-by-link actions both go through showPosSaleOrder, which passes the cached owner and
 * the list's form id to the edit form; the page cache maps each opened order to its page. Submit
 * matches promotions first. For a single order with gifts awaiting manual choice, it opens a modal
 * gift picker, and the close callback applies the choice and issues submit again; an empty choice
 * sets a page-cache flag so the picker does not reopen.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForListView;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;
import kd.occ.ocbase.formplugin.template.BeForeF7Template;

public class SaleOrderPosList extends OcbaseListPlugin {
    /**
     * Prefix of page-cache keys that map an opened order to its page id; the full key is prefix
     * plus operation plus pk.
     */
    private static final String EXISTPAGE = "exsistPage" ;
    private static final String OPERATION = "view" ;
    /**
     * Page-cache key of the owner forwarded to opened orders as a custom parameter.
     */
    private static final String OWNERID4CACHE = "ownerid4cache" ;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        String key = e.getFieldName();
        switch (key) {
            case "orderchannelid.name":
            case "orderchannelid.id":
                //订货渠道过滤
                e.getQfilters().clear();
                // For both order channel fields, the default picker filters are dropped and
                // replaced by the authorized-channel filter.
                BeForeF7Template.fastAddListF7Filter(e, getOrderChannelFilter());
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        setFilterOwnerName("orderchannelid.id");
        super.setFilter(e);
       // On top of the base filters, rows are limited to authorized channels and to orders whose
       // iscreditorder is false.
       e.getCustomQFilters().add(CUserHelper.getAuthorizedChannelFilter("orderchannelid", false));
       e.getQFilters().add(new QFilter("iscreditorder","=", Boolean.FALSE));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String key = ((AbstractOperate) evt.getSource()).getOperateKey();
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        Object[] ids = this.getSelectIds();
        switch (key) {
            case "new":
                // The default new action is cancelled, and a blank order opens in a new tab
                // instead; no page id is cached for it.
                evt.setCancel(true);
                showPosSaleOrder(null, false);
                break;
                //提交
            case "submit":
                // Every submit from this list carries ignoreautopromotion on its operation option,
                // because promotions are matched in this handler instead.
                operate.getOption().setVariableValue("ignoreautopromotion", "true");
                // For one selected bill, gifts needing manual pick open a selector and submit
                // stops; the page cache flag skips this for the submit that follows an empty
                // selection.
                if(ids.length ==1 && CommonUtils.isNull( this.getPageCache().get("ignoreautopromotion"))){
                    DynamicObject bill = matchPromotion( ids[0]);
                    List<DynamicObject> presentDynObjList = getManualSelectPresentDynObjList(bill);
                    if(!CommonUtils.isNull(presentDynObjList)){
                        evt.setCancel(true);
                        showPromotionPresentForm( presentDynObjList,new SaleOrderMatchPromotionForListView(bill).getAmountPrecision());
                    }
                }else{
                    // With several bills selected, each is only matched and no gift picker opens;
                    // a single bill with the skip flag set also lands here and is neither matched
                    // nor checked.
                    if(ids.length>1){
                        for (Object id : ids) {
                            matchPromotion(id);
                        }
                    }
                }
                // The skip flag lasts for one submit only.
                this.getPageCache().remove("ignoreautopromotion");

                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "pushsaleorder":
                // The list reloads after pushsaleorder only when at least one bill succeeded.
                if (!CommonUtils.isNull(evt.getOperationResult().getSuccessPkIds())) {
                    this.getListView().refresh();
                }
                break;
            default:
                break;
        }
    }


    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        String fieldName = evt.getHyperLinkClickEvent().getFieldName();
        if ("billno".equals(fieldName)) {
            // A click on the bill number goes through the one-tab check instead of the default
            // link action.
            evt.setCancel(true);
            Object pk = this.getListView().getFocusRowPkId();
            checkAndShowViewBill(pk,false);
        }
    }


    public void listRowDoubleClick(ListRowClickEvent evt) {
        Object pk = this.getListView().getFocusRowPkId();
        // A double-click opens the focused order through the same one-tab check, and the default
        // row action is then cancelled.
        checkAndShowViewBill(pk,false);
        evt.setCancel(true);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // present_select is the action id of the gift picker opened during submit.
        if ("present_select".equals(actionId)) {
            JSONArray jsonArray = (JSONArray) evt.getReturnData();
            Object[] ids = this.getSelectIds();
            if(CommonUtils.isNull( jsonArray)){
                // An empty choice sets the skip flag, so the submit issued below passes the
                // single-bill branch without reopening the picker.
                this.getPageCache().put("ignoreautopromotion", String.valueOf(Boolean.TRUE));
            }
            if(!CommonUtils.isNull( ids)){
                // The choice is applied to the first selected bill, which is the single bill that
                // opened the picker; submit then runs again with isfrommobilesubmit and
                // ignoreautopromotion set.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids[0], "ocbsoc_saleorder");
                SaleOrderMatchPromotionForListView matchPromotion = new SaleOrderMatchPromotionForListView(bill);
                matchPromotion.processSelectPeresent(jsonArray);
                OperateOption paramOperateOption = OperateOption.create();
                paramOperateOption.setVariableValue("isfrommobilesubmit", "true");
                paramOperateOption.setVariableValue("ignoreautopromotion", "true");
                this.getView().invokeOperation("submit", paramOperateOption);
            }
        }
    }

    /**
     * @describe:需要进行缓存
     */
    protected boolean isNeedCahceOwner(){
        return true;
    }


    private QFilter getOrderChannelFilter() {
        // Unlike the edit form's picker, no user id is passed to getAuthorizedChannelIdList here.
        return new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList());
    }

    private void checkAndShowViewBill(Object pk,boolean isView) {
        // If the cached page id still resolves to a child view, the user is told that the order is
        // already open; if it does not resolve, a new tab opens and its id replaces the cached
        // one.
        String pageId = this.getExistPage(pk, OPERATION);
        IFormView view = this.getView();
        IFormView childView =view.getView(pageId);
        if (childView != null) {
            this.getView().showMessage(ResManager.loadKDString("该订单已打开。", "SaleOrderPosList_0", "occ-ocbsoc-formplugin"));
            return;
        }
        pageId = this.showPosSaleOrder(pk,isView);
        this.cachePageId(pk, pageId, OPERATION);
    }


    /**
     * Opens in edit status unless isView is set; a selected row in audit status also gets audit
     * bill status. The list's form id is sent as billtypedata, which the edit form compares with
     * ocbsoc_saleorder_pos to set the order source.
     */
    private String showPosSaleOrder( Object pk,boolean isView) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(this.getListView().getBillFormId());
        if (pk != null) {
            showParameter.setPkId(pk);
        }
        // 如果是查看状态则打开为查看状态
        if (isView) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
            if(pk !=null && this.getListView().getCurrentSelectedRowInfo() !=null) {
                if (StatusEnum.AUDIT.getValue().equals(this.getListView().getCurrentSelectedRowInfo().getBillStatus())) {
                    showParameter.setBillStatus(BillOperationStatus.AUDIT);
                }
            }
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (this.getPageCache().get(OWNERID4CACHE) != null) {
            showParameter.setCustomParam(OWNERID4CACHE, this.getPageCache().get(OWNERID4CACHE));
        }
        showParameter.setCustomParam("billtypedata", this.getListView().getBillFormId());
        this.getView().showForm(showParameter);
        // The page id is returned so checkAndShowViewBill can cache it.
        return showParameter.getPageId();
    }


    private String getExistPage(Object pk, String operation) {
        // For example, pk 123 with operation view gives the key exsistPageview123.
        StringBuilder sbstr = new StringBuilder(EXISTPAGE).append(operation).append(pk);
        return this.getPageCache().get(sbstr.toString());
    }

    private void cachePageId(Object pk, String pageId, String operation) {
        StringBuilder sbstr = new StringBuilder(EXISTPAGE).append(operation).append(pk);
        this.getPageCache().put(sbstr.toString(), pageId);
    }


    /*
     * 弹出促销赠品选择界面
     */
    private void showPromotionPresentForm(List<DynamicObject> presentDynObjList,int amountPrecision) {
        // Opens the picker modally with the gift rows and amount precision; the present_select
        // callback sends the result to closedCallBack.
        if(!CommonUtils.isNull(presentDynObjList)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ocbsoc_promotionpresent");
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("presentDynObjList",presentDynObjList);
            parameter.setCustomParam("amountprecision",amountPrecision);
            parameter.setCloseCallBack(new CloseCallBack(this, "present_select"));
            this.getView().showForm(parameter);
        }
    }


    /*
     * 获取需手工选择且未处理的赠品促销行
     */
    private List<DynamicObject> getManualSelectPresentDynObjList(DynamicObject billDynObj) {
        // A row needs a manual choice when it is a gift promotion, is flagged selectpresent, and
        // has processstatus "0".
        DynamicObjectCollection promotionEntryColl = billDynObj.getDynamicObjectCollection("promotion_entry");
        return promotionEntryColl.stream().filter((obj) -> {
            return obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent")&&"0".equals(obj.getString("processstatus"));
        }).collect(Collectors.toList());
    }


    /*
     * 加载订单并匹配促销
     */
    private DynamicObject matchPromotion( Object id) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder");
        // Matching runs only when the loaded bill has no promotion rows; the loaded bill is
        // returned either way.
        DynamicObjectCollection promotionEntryColl = bill.getDynamicObjectCollection("promotion_entry");
        if(CommonUtils.isNull(promotionEntryColl)){
            SaleOrderMatchPromotionForListView matchPromotion = new SaleOrderMatchPromotionForListView(bill);
            matchPromotion.matchPromotion();
        }
        return bill;
    }

}
