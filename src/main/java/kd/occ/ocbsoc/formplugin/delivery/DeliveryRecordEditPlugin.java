package kd.occ.ocbsoc.formplugin.delivery;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.status.EnumUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ocbsoc.business.handle.DeliveryRecordHandler;
import kd.occ.ocdbd.business.handle.AmountHandler;

/**
 * deliveryrecord 发货单表单插件
 * */
public class DeliveryRecordEditPlugin extends OcbaseBasePlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 序列号行单个签收
     */
    private static final String OP_SIGNSN = "signsn";
    /**
     * 序列号行单个关闭
     */
    private static final String OP_CLOSESN = "closesn";
    /**
     * 关闭签收
     */
    private static final String OP_CLOSESIGN = "closesign";
    /**
     * 撤销关闭
     */
    private static final String OP_CANCELCLOSESIGN = "cancelclosesign";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Warehouse and location lookups are filtered per detail row by channel and by warehouse.
        this.addF7Listener(this, new String[]{"stockid", "stockaddrid"});
        EntryGrid entry = (EntryGrid) this.getControl("deliverydetail");
        if (entry != null) {
            entry.addRowClickListener(this);
        }
        // 获取工具条控件
        Toolbar toolbar = this.getView().getControl("seradvcontoolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("subentryentity");
        // The operation-column buttons are decided for each serial row from its own sign state and
        // its parent line's close status.
        entryGrid.addPackageDataListener(pkEvent -> {
            // 序列号行
            DynamicObject entryEntity = (DynamicObject) pkEvent.getRowData().getParent();
            // The close status is read from the parent detail row, so it applies to every serial
            // row under that line.
            boolean isClose = "B".equals(entryEntity.getString("entryclosestatus"));

            boolean isSign = pkEvent.getRowData().getBoolean("issign");
            if ((pkEvent.getSource() instanceof OperationColumn) &&
                    "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // 单个序列号行签收按钮
                    if (OP_SIGNSN.equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // 未签收且分录关闭状态为B时展示签收操作
                        if (!isSign && isClose) {
                            operationColItem.setVisible(true);
                        }
                    }
                    // 单行序列号关闭按钮
                    if (OP_CLOSESN.equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // Close is offered on any serial row that is not yet signed, whatever the
                        // line's close status.
                        if (!isSign) {
                            operationColItem.setVisible(true);
                        }
                    }

                }
            }
        });

        super.initialize();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        switch (key) {
            case "stockid":

                // Without an order channel the filter uses id 0, so the warehouse list follows
                // from that filter.
                DynamicObject channelDynObj = getEntryF7Value("deliverydetail", "orderchannelid", rowIndex);
                long channelId = 0L;
                if (channelDynObj != null) {
                    channelId = channelDynObj.getLong("id");
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=", channelId));
                break;
            case "stockaddrid":
                // 仓库
                DynamicObject stockDynObj = getEntryF7Value("deliverydetail", "stockid", rowIndex);
                // A location cannot be chosen before a warehouse, because the location list is
                // filtered by warehouse id.
                if (null == stockDynObj) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择仓库。",
                            "DeliveryRecordEditPlugin_6", "occ-ocbsoc-formplugin", new Object[0]));
                    break;
                }
                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=", stockDynObj.getLong("id")));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject bill = this.getModel().getDataEntity(false);
        String billstatus = bill.getString("billstatus");
        // Draft bills keep their stored values. For other statuses the defaults are recalculated,
        // and the model is marked unchanged so that closing does not prompt to save.
        if (!StringUtils.equals(billstatus, StatusEnum.DRAFT.getValue())) {
            initThisSignQty();
            // Clears the dirty flag caused by the initThisSignQty writes above.
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "save":
                // 重新加载单据数据
                reLoadBill();
                break;

            case "sign":
                // A refresh reloads the bill from storage after signing, so the view reflects the
                // saved state.
                this.getView().invokeOperation("refresh");
                break;

            case "deletesubentry":
                // 取出分录行信息
                int parentRowIndex = this.getModel().getEntryCurrentRowIndex("deliverydetail");
                // 计算当前选中的序列号行总记录行数即为本次签收数量
                BigDecimal thisSignBaseQty = BigDecimal.ZERO;
                // 取出序列号分录信息
                DynamicObjectCollection serialEntityColl = getModel().getEntryEntity("subentryentity");
                // 统计选中的序列号分录行
                for (DynamicObject serialDynObj : serialEntityColl) {
                    // Each ticked serial row counts as one base unit, so three ticked rows give a
                    // this-sign base quantity of 3.
                    if (serialDynObj.getBoolean("isselect")) {
                        thisSignBaseQty = thisSignBaseQty.add(BigDecimal.ONE);
                    }
                }
                // 更新本次签收数量
                setValue("thissignbaseqty", thisSignBaseQty, parentRowIndex);
                BigDecimal thisSignQty = getThisSignQty(parentRowIndex);
                // The main-unit quantity is only written when it stays within the remaining
                // deliverable quantity. Otherwise the base quantity written above is left as it
                // is.
                if (verifyThisSignQty(thisSignQty, parentRowIndex)) {
                    setValue("thissignqty", thisSignQty, parentRowIndex);
                }
                break;

            case OP_SIGNSN:
                int parentRowIdx = this.getModel().getEntryCurrentRowIndex("deliverydetail");
                int subRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
                // The parent and serial indexes come from the current rows, so they must point at
                // the row the operation column acted on.
                DeliveryRecordHandler.singleSignSn(
                        this.getModel().getDataEntity(), parentRowIdx, subRowIndex, true);
                this.getView().invokeOperation("refresh");
                break;
            case OP_CLOSESN:
                // Closing a serial number is confirmed first. The handler is only called when the
                // user answers Yes.
                this.getView().showConfirm(ResManager.loadKDString("关闭后，序列号不能再签收处理，请确认。",
                                "DeliveryRecordEditPlugin_7", "occ-ocbsoc-formplugin", new Object[0]), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(OP_CLOSESN, this), null, "closesn");
                break;
            case OP_CLOSESIGN:
                // The confirmation is only shown when the operation succeeded. The actual close
                // happens in confirmCallBack.
                if (e.getOperationResult().isSuccess()) {
                    this.getView().showConfirm(ResManager.loadKDString("关闭签收后，表示签收已完成，不能再做任何签收业务，请确认。", "DeliveryRecordEditPlugin_8", "occ-ocbsoc-formplugin", new Object[0]), "",
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(OP_CLOSESIGN, this), null, "closesign");
                }
                break;
            case OP_CANCELCLOSESIGN:
                if (e.getOperationResult().isSuccess()) {
                    this.getView().showConfirm(ResManager.loadKDString("撤销关闭，请确认。", "DeliveryRecordEditPlugin_9", "occ-ocbsoc-formplugin", new Object[0]), "",
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(OP_CANCELCLOSESIGN, this), null, "cancelclosesign");
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        switch (key) {
            case OP_CLOSESN:
                if (e.getResult() == MessageBoxResult.Yes) {
                    int parentRowIndex = this.getModel().getEntryCurrentRowIndex("deliverydetail");
                    int subRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
                    DeliveryRecordHandler.singleSignSn(
                            this.getModel().getDataEntity(true), parentRowIndex, subRowIndex, false);
                    this.getView().invokeOperation("refresh");
                }
                break;
            case OP_CLOSESIGN:
                if (e.getResult() == MessageBoxResult.Yes) {
                    // false closes signing for the bill, and true in the case below cancels that
                    // close.
                    DeliveryRecordHandler.closeSignOperation((Long) this.getModel().getValue("id"), false);
                    this.getView().invokeOperation("refresh");
                }
                break;
            case OP_CANCELCLOSESIGN:
                if (e.getResult() == MessageBoxResult.Yes) {
                    DeliveryRecordHandler.closeSignOperation((Long) this.getModel().getValue("id"), true);
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
            case "pushpurin":
                // 保存单据数据
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGridControl = this.getControl("deliverydetail");
        // The first detail row is selected after binding, so the serial-row actions that need a
        // selected line have one.
        entryGridControl.selectRows(0, true);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        if (!triggerChangeEvent){
            // 打开变化
            this.triggerChangeEvent = true;
            return;
        }
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "deliverqty":
                // 发货数量必须大于0
                BigDecimal deliverQty = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString());
                // Zero, negative and empty (null is treated as 0) quantities stop here, and no
                // quantities or amounts are recalculated.
                if (BigDecimal.ZERO.compareTo(deliverQty) >= 0) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行，发货数量必须大于0。",
                            "DeliveryRecordEditPlugin_10", "occ-ocbsoc-formplugin", new Object[0]), (rowIndex + 1)));
                    return;
                }
                // 按发货数量计算数量
                calculateQtyByDeliverQty(deliverQty, rowIndex);
                // 按发货数量计算金额
                calculateAmountByDeliverQty(deliverQty, rowIndex);
                break;
            case "thissignqty":
                // 校验本次签收数量
                if (!verifyThisSignQty((BigDecimal) newValue, rowIndex)) {
                    // 如果不符合条件，原值写回
                    setValue("thissignqty", oldValue, rowIndex);
                    return;
                }
                calculateQtyByThisSignOrRefuseQty((BigDecimal) newValue, rowIndex, "sign");
                break;
            case "thisrefuseqty":
                // 本次拒收数量变更拒收各数量
                if (((BigDecimal) newValue).compareTo(getMaxThisRefuseQty(rowIndex)) > 0) {
                    setValue("thisrefuseqty", oldValue, rowIndex);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行的签收、拒收数量之和不允许大于发货数量。",
                            "DeliveryRecordEditPlugin_11", "occ-ocbsoc-formplugin", new Object[0]), (rowIndex + 1)));
                    return;
                }
                calculateQtyByThisSignOrRefuseQty((BigDecimal) newValue, rowIndex, "refuse");
                break;
            case "signserialnumber":
                // 拿签收序列号去序列号分录中匹配
                if (StringUtils.isNotBlank(newValue)) {
                    if (!verifySelectItemRow()){
                        return;
                    }
                    signBySignSerialNumber(newValue);
                }
                break;
            case "isselect":
                if (!verifySelectItemRow()){
                    // The old value is restored with change events suppressed, so restoring it
                    // does not run this check again.
                    setValue("isselect", oldValue, rowIndex, false);
                    return;
                }
                // 获取选择值
                boolean isSelect = this.getBooleanValue("isselect", rowIndex);
                // 获取父行信息
                int parentRowIndex = getModel().getEntryCurrentRowIndex("deliverydetail");
                // 获取签收数量
                BigDecimal thisSignQty = getThisSignQty(parentRowIndex);
                // Ticking adds one base unit and unticking subtracts one, in main units, to the
                // quantity derived from the current base quantity.
                BigDecimal oneSerialQty = getOneSerialSignQty(parentRowIndex);
                thisSignQty = isSelect ? thisSignQty.add(oneSerialQty) : thisSignQty.subtract(oneSerialQty);
                if (verifyThisSignQty(thisSignQty, parentRowIndex)) {
                    setValue("thissignqty", thisSignQty, parentRowIndex);
                } else {
                    // When the limit would be exceeded, the tick is undone without raising another
                    // change event, so this case is not re-entered.
                    setValue("isselect", false, rowIndex, false);
                }
                break;
            default:
                break;
        }
    }

    public void entryRowClick(RowClickEvent e) {
        Control c = (Control) e.getSource();
        int row = e.getRow();
        String key = c.getKey();
        boolean isEnableSerial = false;
        // A row of -1 or a click in another grid leaves the flag false, which disables and clears
        // the serial-number entry field.
        if (row > -1 && "deliverydetail".equals(key)) {
            DynamicObject itemDynObj = (DynamicObject) this.getModel().getValue("item", row);
            if (itemDynObj != null) {
                isEnableSerial = itemDynObj.getBoolean("enableserial");
            }
        }
        this.getView().setEnable(isEnableSerial, new String[]{"signserialnumber"});
        if (!isEnableSerial) {
            this.setValue("signserialnumber", null);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "sn_deleterow":
                // 序列号分录删除多行
                DynamicObjectCollection entryColl = getView().getModel().getEntryEntity("subentryentity");
                // 找出选中的行
                List<Integer> selectIndexList = entryColl.stream().filter(obj -> obj.getBoolean("isselect")).map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
                if (selectIndexList.size() > 0) {
                    // 可删除的行
                    Set<Integer> deleteRowIndexSet = new HashSet<>(10);
                    // 只能删除补录且未签收的行
                    for (Integer rowIndex : selectIndexList) {
                        // Only rows that are both replenished and not yet signed may be deleted.
                        // Other selected rows are dropped from the selection.
                        if (getBooleanValue("isreplenish", rowIndex)
                                && !getBooleanValue("issign", rowIndex)) {
                            deleteRowIndexSet.add(rowIndex);
                        }
                    }
                    // If no selected row qualifies, the delete is cancelled and the user is told
                    // why.
                    if (deleteRowIndexSet.size() == 0) {
                        e.setCancel(true);
                        getView().showMessage(ResManager.loadKDString("只能删除补录未签收的序列号分录行。",
                                "DeliveryRecordEditPlugin_12", "occ-ocbsoc-formplugin", new Object[0]));
                        break;
                    }
                    EntryGrid entryGridControl = this.getControl("subentryentity");
                    // The grid selection is narrowed to the deletable rows, so the delete that
                    // follows only removes those rows.
                    entryGridControl.selectRows(deleteRowIndexSet.stream().mapToInt(Integer::valueOf).toArray(), 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按本次签收数量、本次拒收数量计算各数量
     * */
    private void calculateQtyByThisSignOrRefuseQty(BigDecimal thisQty, int rowIndex, String type) {
        DynamicObject material = getEntryF7Value("deliverydetail", "material", rowIndex);
        long materialId = material != null ? material.getLong("id") : 0L;
        // The base and assist quantities are converted from the sign/refuse quantity in the main
        // unit; a sign quantity is also copied straight across to the push-down quantity.
        Long unitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "unit", rowIndex));
        Long baseunitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "baseunit", rowIndex));
        Long assistunitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "assistunit", rowIndex));
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(thisQty, materialId, unitId, baseunitId);
        BigDecimal assistUnitQty = UnitConvertHelper.calculateDestQty(thisQty, materialId, unitId, assistunitId);
        if(StringUtils.equals(type, "refuse")){
            setValue("thisrefusebaseqty", baseQty, rowIndex);
            setValue("thisrefuseassistqty", assistUnitQty, rowIndex);
        }else if(StringUtils.equals(type, "sign")){
            setValue("thissignbotpqty", thisQty, rowIndex);
            setValue("thissignbaseqty", baseQty, rowIndex);
            setValue("thissignassistqty", assistUnitQty, rowIndex);
        }


    }

    /**
     * 本次签收数量允许的最大值
     * 规则：本次签收、拒收数量的和不允许大于发货数量
     */
    private BigDecimal getMaxThisSignQty(int i) {
        DynamicObject entry = this.getModel().getEntryEntity("deliverydetail").get(i);
        BigDecimal deliverqty = entry.getBigDecimal("deliverqty");
        BigDecimal signqty = entry.getBigDecimal("joinpurinqty");
        BigDecimal refuseqty = entry.getBigDecimal("refuseqty");
        BigDecimal thisrefuseqty = entry.getBigDecimal("thisrefuseqty");
        // The ceiling is the deliver quantity minus joinpurinqty, refuseqty and thisrefuseqty. For
        // example, 10 - 3 - 2 - 1 = 4, so at most 4 can be signed this time.
        return deliverqty.subtract(signqty).subtract(refuseqty).subtract(thisrefuseqty);
    }

    /**
     * 本次拒收数量允许的最大值
     * 规则：本次签收、拒收数量的和不允许大于发货数量
     */
    private BigDecimal getMaxThisRefuseQty(int i) {
        DynamicObject entry = this.getModel().getEntryEntity("deliverydetail").get(i);
        BigDecimal deliverqty = entry.getBigDecimal("deliverqty");
        BigDecimal signqty = entry.getBigDecimal("joinpurinqty");
        BigDecimal refuseqty = entry.getBigDecimal("refuseqty");
        BigDecimal thissignqty = entry.getBigDecimal("thissignqty");
        // This is the same ceiling but subtracts this-sign instead of this-refuse. For example, 10
        // - 3 - 2 - 4 = 1 may be refused.
        return deliverqty.subtract(signqty).subtract(refuseqty).subtract(thissignqty);
    }

    /**
     * 单据的重新加载
     */
    private void reLoadBill() {
        initThisSignQty();
        // The quantities are recomputed after save and submit, and then marked unchanged so the
        // form does not appear modified.
        getModel().setDataChanged(false);
    }

    /**
     * 按发货数量计算金额
     */
    private void calculateAmountByDeliverQty(BigDecimal deliverQty, int index) {
        // Two decimals is the default when no settlement currency is set. Otherwise the currency's
        // amount precision is used.
        int settlePrecision = 2;
        DynamicObject entryDynObj = getModel().getEntryRowEntity("deliverydetail", index);
        DynamicObject settleCurrency = this.getF7Value("settlecurrency");
        if (settleCurrency != null) {
            settlePrecision = settleCurrency.getInt("amtprecision");
        }
        boolean isTax = getBooleanValue("hastax");
        BigDecimal price = entryDynObj.getBigDecimal("price");
        BigDecimal priceAndTax = entryDynObj.getBigDecimal("taxprice");
        BigDecimal taxRate = entryDynObj.getBigDecimal("taxrate");
        String discountType = entryDynObj.getString("discounttype");
        BigDecimal discountRate = BigDecimal.ZERO;
        // A blank discount means a zero discount rate.
        if (!kd.bos.util.StringUtils.isBlank(entryDynObj.getString("discount"))) {
            discountRate = entryDynObj.getBigDecimal("discount");
        }
        AmountHandler.AmountHandlerOutVo result = AmountHandler.calculateAmount2QtyChange(
                new AmountHandler.AmountHandlerInVo(deliverQty, price, priceAndTax, isTax, taxRate,
                        EnumUtil.toDiscountMode(discountType), discountRate, settlePrecision));
        // All four amount fields are recalculated together from the new quantity, so they stay
        // consistent with each other.
        this.setValue("discountamount", result.getDiscountAmount(), index);
        this.setValue("amount", result.getAmount(), index);
        this.setValue("taxamount", result.getTaxAmout(), index);
        this.setValue("amountandtax", result.getAmountAndTax(), index);
    }

    /**
     * 按发货数量计算数量
     */
    private void calculateQtyByDeliverQty(BigDecimal deliverQty, int i) {
        BigDecimal baseQty = BigDecimal.ZERO;
        BigDecimal assistQty = BigDecimal.ZERO;
        Long materialId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "material", i));
        Long baseUnitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "baseunit", i));
        Long normalUnitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "unit", i));
        Long assistantUnitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "assistunit", i));
        BigDecimal newQty = deliverQty;
        // The assist and base quantities are only converted when that unit is set. Otherwise 0 is
        // written.
        if (assistantUnitId > 0L) {
            assistQty = UnitConvertHelper.calculateDestQty(newQty, materialId, normalUnitId, assistantUnitId);
        }
        if (baseUnitId > 0L) {
            baseQty = UnitConvertHelper.calculateDestQty(newQty, materialId, normalUnitId, baseUnitId);
        }
        this.setValue("deliverbaseqty", baseQty, i);
        this.setValue("deliverassitqty", assistQty, i);
    }

    /**
     * 初始化本次签收数量及部分签收时的值
     */
    private void initThisSignQty() {
        DynamicObjectCollection entryDynColl = this.getModel().getDataEntity(true).
                getDynamicObjectCollection("deliverydetail");
        if (entryDynColl != null && entryDynColl.size() > 0) {
            // rowIndex follows the collection order so that setEnable targets the matching grid
            // row.
            int rowIndex = 0;
            for (DynamicObject entryDynObj : entryDynColl) {
                boolean isEnableSerial = false;
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("item");
                if (itemDynObj != null) {
                    isEnableSerial = itemDynObj.getBoolean("enableserial");
                }
                if (!isEnableSerial) {
                    setThisSignQty(entryDynObj);
                } else {
                    // 启用序列号时本次签收数量由序列号行决定
                    entryDynObj.set("thissignqty", BigDecimal.ZERO);
                    entryDynObj.set("thissignbotpqty", BigDecimal.ZERO);
                    entryDynObj.set("thissignbaseqty", BigDecimal.ZERO);
                    entryDynObj.set("thissignassistqty", BigDecimal.ZERO);
                }
                // 序列号行取消勾选
                DynamicObjectCollection subentrys = entryDynObj.getDynamicObjectCollection("subentryentity");
                if (!CommonUtils.isNull(subentrys)) {
                    for (DynamicObject subentry : subentrys) {
                        // Every serial row is unticked after loading, so the ticked count and the
                        // zeroed this-sign quantity agree.
                        subentry.set("isselect", false);
                    }
                }

                // The this-sign quantity can only be typed directly on lines without serial
                // numbers. On serial lines it is driven by the serial rows.
                this.getView().setEnable(!isEnableSerial, rowIndex, new String[]{"thissignqty"});
                rowIndex++;
            }
        }
    }

    /**
     * 计算本次签收数量
     */
    private void setThisSignQty(DynamicObject entryDynObj) {
        BigDecimal thissignbaseqty = BigDecimal.ZERO;
        BigDecimal thissignassistqty = BigDecimal.ZERO;
        BigDecimal deliverqty = entryDynObj.getBigDecimal("deliverqty");
        BigDecimal signqty = entryDynObj.getBigDecimal("joinpurinqty");
        BigDecimal refuseqty = entryDynObj.getBigDecimal("refuseqty");
        // For lines without serial numbers, the default this-sign quantity is whatever is still
        // open. For example, delivered 10, joinpurinqty 3 and refused 2 leaves 5.
        BigDecimal thissignqty = deliverqty.subtract(signqty).subtract(refuseqty);
        entryDynObj.set("thissignqty", thissignqty);
        entryDynObj.set("thissignbotpqty", thissignqty);
        // 根据单位计算本次签收基本单位、辅助单位数量
        DynamicObject materialObj = entryDynObj.getDynamicObject("material");
        long materialId = materialObj != null ? materialObj.getLong("id") : 0L;
        Long unitId = entryDynObj.getLong(String.join("_", "unit", "id"));
        Long baseunitId = entryDynObj.getLong(String.join("_", "baseunit", "id"));
        Long assistunitId = entryDynObj.getLong(String.join("_", "assistunit", "id"));
        // A unit id of 0 means that no unit is set. The converted quantity then stays at 0 instead
        // of calling the converter.
        if (unitId > 0 && baseunitId > 0) {
            thissignbaseqty = UnitConvertHelper.calculateDestQty(thissignqty, materialId, unitId, baseunitId);
        }
        entryDynObj.set("thissignbaseqty", thissignbaseqty);
        if (unitId > 0 && assistunitId > 0) {
            thissignassistqty = UnitConvertHelper.calculateDestQty(thissignqty, materialId, unitId, assistunitId);
        }
        entryDynObj.set("thissignassistqty", thissignassistqty);
    }

    /**
     * 按签收序列号匹配序列号分录
     */
    private void signBySignSerialNumber(Object signSerialNumber) {
        DynamicObjectCollection serialEntityColl = getModel().getEntryEntity("subentryentity");
        // 先拿序列号去匹当前已录行
        List<DynamicObject> serialDynObjList =
                serialEntityColl.stream().filter(obj -> signSerialNumber.toString().equals(obj.getString("serialnumber"))).collect(Collectors.toList());
        // 获取发货单分录行
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("deliverydetail");
        if (serialDynObjList.size() > 0) {
            // When several rows carry the same serial number, only the first match is used.
            DynamicObject serialDynObj = serialDynObjList.get(0);
            // 校验是否已签收
            boolean isSign = serialDynObj.getBoolean("issign");
            if (isSign) {
                // The entry field is cleared without raising a change event, so the clear does not
                // re-enter propertyChanged.
                setValue("signserialnumber", null, false);
                this.getView().showTipNotification(ResManager.loadKDString("不能录入已签收序列号。",
                        "DeliveryRecordEditPlugin_13", "occ-ocbsoc-formplugin", new Object[0]));
                return;
            }
            // 未勾选时勾选该序列号行，本次签收数量加一个基本单位
            if (!serialDynObj.getBoolean("isselect")) {
                // seq is 1-based, so subtracting 1 gives the grid row index of the matching serial
                // row.
                int rowIndex = serialDynObj.getInt("seq") - 1;
                // 获取签收数量
                BigDecimal thisSignQty = getThisSignQty(parentRowIndex);
                thisSignQty = thisSignQty.add(getOneSerialSignQty(parentRowIndex));
                if (verifyThisSignQty(thisSignQty, parentRowIndex)) {
                    setValue("isselect", true, rowIndex);
                    setValue("thissignqty", thisSignQty, parentRowIndex);
                }
            }
        } else {
            // 获取签收数量
            BigDecimal thisSignQty = getThisSignQty(parentRowIndex);
            thisSignQty = thisSignQty.add(getOneSerialSignQty(parentRowIndex));
            if (verifyThisSignQty(thisSignQty, parentRowIndex)) {
                // An unknown serial number is added as a new replenished row, and only if one more base
                // unit still fits within the limit.
                int newRowIndex = getModel().createNewEntryRow("subentryentity");
                setValue("isselect", true, newRowIndex);
                setValue("serialnumber", signSerialNumber, newRowIndex);
                setValue("isreplenish", true, newRowIndex);
            }
        }
        // 置签收序列号控件焦点
        TextEdit control = this.getControl("signserialnumber");
        // Focus goes back to the field so that the next serial number can be scanned straight
        // away.
        control.setFocus(true);
    }

    private boolean verifyThisSignQty(BigDecimal thisSignQty, int rowIndex) {
        // A strictly greater value is rejected, so a quantity equal to the remaining ceiling is
        // accepted.
        if (thisSignQty.compareTo(getMaxThisSignQty(rowIndex)) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行的本次签收数量与已签收数量之和不允许大于发货数量。",
                    "DeliveryRecordEditPlugin_14", "occ-ocbsoc-formplugin", new Object[0]), (rowIndex + 1)));
            return false;
        }
        return true;
    }

    /**
     * 获取本次签收数量，单位取发货主单位
     * */
    private BigDecimal getThisSignQty(int parentRowIndex) {
        Object signBaseQty = getValue("thissignbaseqty", parentRowIndex);
        BigDecimal thisSignBaseQty = signBaseQty == null ? BigDecimal.ZERO : new BigDecimal(signBaseQty.toString());
        DynamicObject material = getEntryF7Value("deliverydetail", "material", parentRowIndex);
        long materialId = material != null ? material.getLong("id") : 0L;
        Long unitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "unit", parentRowIndex));
        Long baseunitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "baseunit", parentRowIndex));
        // Converts back from the base unit to the line's main unit, because serial rows are
        // counted in base units. For example, 6 base pieces with 1 main unit = 3 pieces gives 2.
        return UnitConvertHelper.calculateDestQty(thisSignBaseQty, materialId, baseunitId, unitId);
    }

    /**
     * 一个序列号（一个基本单位）折合的发货主单位数量
     * */
    private BigDecimal getOneSerialSignQty(int parentRowIndex) {
        DynamicObject material = getEntryF7Value("deliverydetail", "material", parentRowIndex);
        long materialId = material != null ? material.getLong("id") : 0L;
        Long unitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "unit", parentRowIndex));
        Long baseunitId = DynamicObjectUtils.getPkValue(getEntryF7Value("deliverydetail", "baseunit", parentRowIndex));
        return UnitConvertHelper.calculateDestQty(BigDecimal.ONE, materialId, baseunitId, unitId);
    }

    /**
     * 校验是否选中一行商品信息行
     * */
    private boolean verifySelectItemRow() {
        EntryGrid entryGridControl = this.getControl("deliverydetail");
        int[] selectRows = entryGridControl.getSelectRows();
        // A null or empty selection blocks serial-row actions, because they rely on the current
        // detail line.
        if(selectRows == null || selectRows.length == 0){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行商品信息行。","DeliveryRecordEditPlugin_15",
                            "occ-ocbsoc-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
