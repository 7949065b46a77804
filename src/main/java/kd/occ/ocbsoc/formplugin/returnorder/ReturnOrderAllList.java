/*
 * Lists omnichannel return applications, showing only non-credit rows whose return channel the
 * user is authorized for, and limits the filter panel's channel and business type choices. The
 * default "new" operation, hyperlink clicks and row double-clicks are replaced by its own opening
 * of the bill form in a new main tab, passing ownerid4cache and billtypedata. Each page opened for
 * an existing bill is recorded in the page cache under a key built from the pk, so that a bill
 * already open is not opened a second time.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;
import kd.occ.ocbase.formplugin.template.FilterContainerBeforeF7SelectTemplate;
import kd.occ.ocbase.formplugin.template.FilterContainerInitTemplate;

/**
 * 退货申请单（全渠道）列表.
 */
public class ReturnOrderAllList extends OcbaseListPlugin {

    /**
     * Prefix of the page cache keys that map a bill pk to the page id opened for it.
     */
    private static final String EXISTPAGE = "exsistPage";               // 当前查看页面（已打开的弹出页面）相关参数名
    
    private static final String OPERATION = "view";                     // 查看操作
    
    private static final String OWNERID4CACHE = "ownerid4cache";
    
    /**
     * 过滤面板初始化事件.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        
        // Channel options are limited to authorized channels, and business type options to the two
        // ids in getBizTypeQFilter.
        FilterContainerInitTemplate.initContainerFilterComboItem(this, e, "returnchannel", "ocdbd_channel", CUserHelper.getAuthorizedChannelFilter(false));
        FilterContainerInitTemplate.initContainerFilterComboItem(this, e, "biztype", "bd_biztype", this.getBizTypeQFilter());
    }
    
    /**
     * 过滤面板F7过滤事件.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        
        FilterContainerBeforeF7SelectTemplate.filterContainerBeforeF7Select(e, "returnchannel", CUserHelper.getAuthorizedChannelFilter(false));
        this.setBizTypeF7Select(e);
    }
    
    /**
     * setFilter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The owner filter field is set to returnchannel.id before calling the parent so that it
        // is already in place when the parent builds its filter.
        this.setFilterOwnerName(String.join(".", "returnchannel", "id"));
        super.setFilter(e);

        // 只显示有权限的退货渠道，且非信用单
        e.addCustomQFilter(CUserHelper.getAuthorizedChannelFilter("returnchannel", false));
        // Credit orders are excluded from this list.
        e.addCustomQFilter(new QFilter("iscreditorder", QCP.equals, Boolean.FALSE));
    }
    
    /**
     * beforeDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        
        String key = ((AbstractOperate) evt.getSource()).getOperateKey();
        // "new" is cancelled and replaced by showReturnOrderAll with no pk, so the new bill
        // receives the custom parameters; new pages are not recorded in the cache.
        if ("new".equalsIgnoreCase(key)) {
            evt.setCancel(true);
            this.showReturnOrderAll(null, false);
        }
    }
    
    /**
     * Opens the focused row in edit status through checkAndShowViewBill and cancels the default
     * handling.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        Object pk = this.getListView().getFocusRowPkId();
        this.checkAndShowViewBill(pk, false);
        evt.setCancel(true);
    }
    
    public void listRowDoubleClick(ListRowClickEvent evt) {
        Object pk = this.getListView().getFocusRowPkId();
        this.checkAndShowViewBill(pk, false);
        evt.setCancel(true);
    }
    
    protected boolean isNeedCahceOwner() {
        return true;
    }
    
    /**
     * 判断当前选中行查看页面（已打开弹出页面）是否已经打开，没有打开则新打开一个，否则提示信息用户找到已打开的页面.
     * @param pk        主键
     * @param isView    是否采用查看页面的方式
     */
    private void checkAndShowViewBill(Object pk, boolean isView) {
        // A cached page id whose view no longer exists (for example, after the tab was closed)
        // yields a null childView, so the bill is opened again and the cache entry is overwritten.
        String pageId = this.getExistPage(pk, OPERATION);
        IFormView view = this.getView();
        IFormView childView = view.getView(pageId);
        if (childView != null) {
            this.getView().showMessage(ResManager.loadKDString("该全渠道退货申请单已打开。", "ReturnOrderAllList_0", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }
        pageId = this.showReturnOrderAll(pk, isView);
        this.cachePageId(pk, pageId, OPERATION);
    }
    
    /**
     * 打开退货申请单（全渠道），主键为空时新建.
     * @param pkId     主键
     * @param isView    是否采用查看页面的方式
     * @return 创建的表单view的id
     */
    private String showReturnOrderAll(Object pkId, boolean isView) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(this.getListView().getBillFormId());
        if (pkId != null) {
            showParameter.setPkId(pkId);
        }
        if (isView) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        
        // ownerid4cache is forwarded only when the page cache holds it; ReturnOrderAllEdit uses it
        // to default the return and delivery channels on a new bill.
        if (this.getPageCache().get(OWNERID4CACHE) != null) {
            showParameter.setCustomParam(OWNERID4CACHE, this.getPageCache().get(OWNERID4CACHE));
        }

        showParameter.setCustomParam("billtypedata", this.getListView().getBillFormId());

        this.getView().showForm(showParameter);
        // The page id is read after showForm and returned so the caller can cache it.
        return showParameter.getPageId();
    }
    
    /**
     * 获得当前已打开的弹出页面id.
     * @param pk       主键
     * @param operation 操作
     * @return 当前已打开的弹出页面id
     */
    private String getExistPage(Object pk, String operation) {
        // For pk 1001 and operation "view", the key is "exsistPageview1001"; a null pk appends
        // "null".
        StringBuilder sbstr = new StringBuilder(EXISTPAGE).append(operation).append(pk);
        return this.getPageCache().get(sbstr.toString());
    }
    
    /**
     * 记录页面主键，和当前创建的pageid.
     * @param pk        主键
     * @param pageId    创建的pageid
     * @param operation 操作
     */
    private void cachePageId(Object pk, String pageId, String operation) {
        StringBuilder sbstr = new StringBuilder(EXISTPAGE).append(operation).append(pk);
        this.getPageCache().put(sbstr.toString(), pageId);
    }

    
    /**
     * 获取业务类型过滤条件.
     */
    private QFilter getBizTypeQFilter() {
        QFilter qFilter = F7Utils.getCommonStatusFilter();
        // Active-status filter narrowed to two fixed business type ids.
        qFilter.and("id", QCP.in, new Long[] {688855385217756160L, 688858434904479744L});
        return qFilter;
    }

    /**
     * 业务类型F7只显示指定的业务类型.
     */
    private void setBizTypeF7Select(BeforeFilterF7SelectEvent e) {
        // Only the business type picker gets this filter; other pickers are left unchanged.
        if ("bd_biztype".equalsIgnoreCase(e.getRefEntityId())) {
            e.getQfilters().add(this.getBizTypeQFilter());
        }
    }
}
