/*
 * Fills an entry grid from a JSON array of promotion present candidates passed in by the caller,
 * lets the user select and size presents, and returns the selection to the parent view. Rows are
 * grouped by a key made of the result sequence and the present group, and most logic acts on a
 * whole group at once. beforeBindData builds the rows and sets each rowseq to the row's 1-based
 * position; every later method relies on rowseq - 1 being the grid index. afterBindData and
 * propertyChanged keep presentqty enablement and its yellow or white highlight in step with
 * selection. On OK, verifyPresentData must pass before the selected rows are serialised back.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * Promotion present selection dialog; returns the selected presents to the parent view.
 */
public class PromotionPresentPlugin extends OcbaseFormPlugin {
    /**
     * Key of the confirm button; click acts only on this key.
     */
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click is never raised for the OK button.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller supplies the candidates as a JSONArray; when the value is absent or empty,
        // the grid is left as bound.
        JSONArray presentJsonArray = (JSONArray) fsp.getCustomParam("presentDynObjList");
        if (!CommonUtils.isNull(presentJsonArray)) {
            DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
            // Clearing first keeps a repeated bind from duplicating rows.
            entryColl.clear();
            // Counts candidates per group key over the unsorted input; the loop below uses it to
            // decide whether to prefill presentqty.
            Map<String, List<Object>> presentJsonObjMap = presentJsonArray.stream().collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey((JSONObject) obj)));
            // Rows are ordered by resultseq, and a missing resultseq fails on unboxing; the stream
            // sort is stable, so ties keep their input order.
            List<Object> presentJsonObjList = presentJsonArray.stream().sorted(Comparator.comparingInt(jsonObj -> ((JSONObject) jsonObj).getInteger("resultseq"))).collect(Collectors.toList());
            // rowseq starts at 1 and grows with each row, so rowseq - 1 always equals the row's
            // index in entryColl.
            int seq = 1;
            for (Object obj : presentJsonObjList) {
                JSONObject jsonObj = (JSONObject) obj;
                DynamicObject entryDynObj = new DynamicObject(entryColl.getDynamicObjectType());
                this.setEntryDynObj(entryDynObj, jsonObj);
                entryDynObj.set("rowseq", seq);
                List<Object> list = presentJsonObjMap.get(this.getPresentGroupNoKey(jsonObj));
                // Only a group with exactly one candidate gets its payload quantity copied into
                // presentqty. For example, a group key "2_100" shared by two rows leaves
                // presentqty as setEntryDynObj set it.
                if (list != null && list.size() == 1) {
                    entryDynObj.set("presentqty", jsonObj.get("presentqty"));
                }
                entryColl.add(entryDynObj);
                seq++;
            }
            // Loads the referenced base data for the rows, so the reference properties read
            // through getPkValue below are populated.
            BusinessDataServiceHelper.loadRefence(entryColl.toArray(), entryColl.getDynamicObjectType());
            Map<String, List<DynamicObject>> presentGroupNoMap = entryColl.stream().collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey(obj)));
            for (Entry<String, List<DynamicObject>> entry : presentGroupNoMap.entrySet()) {
                List<DynamicObject> dynObjList = entry.getValue();
                // The group's first row stands for the whole group when reading betweengrouptype.
                long betweenGroupTypeId = DynamicObjectUtils.getPkValue(dynObjList.get(0), "betweengrouptype");
                // For betweengrouptype 1102930993175991296, a group with no positively priced row
                // is preselected in full; propertyChanged later refuses to uncheck such rows.
                if (1102930993175991296L == betweenGroupTypeId) {
                    List<DynamicObject> list = dynObjList.stream().filter(obj -> obj.getBigDecimal("presentprice").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
                    if (list.size() == 0) {
                        for (DynamicObject entryDynObj : dynObjList) {
                            entryDynObj.set("isselect", true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
        if (!CommonUtils.isNull(entryColl)) {
            EntryGrid entryGridControl = this.getControl("entryentity");
            for (DynamicObject entryDynObj : entryColl) {
                // rowseq - 1 gives the grid row index that setEnable expects.
                int rowIndex = entryDynObj.getInt("rowseq") - 1;
                boolean isSelect = entryDynObj.getBoolean("isselect");
                long inGroupTypeId = DynamicObjectUtils.getPkValue(entryDynObj, "ingrouptype");
                // Rows with ingrouptype 1102930547782602752 keep their quantity from the payload,
                // so presentqty stays read-only and the row gets no highlight.
                if (1102930547782602752L == inGroupTypeId) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"presentqty"});
                    continue;
                }
                this.getView().setEnable(isSelect, rowIndex, new String[]{"presentqty"});
                // A zero quantity on a selected row is what the yellow highlight marks.
                boolean isRed = entryDynObj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) == 0;
                this.setPresentQtyCellBackColor(entryGridControl, isSelect && isRed, rowIndex);
            }
            // groupingBy keeps encounter order inside each list, so index 0 is the group's first
            // row in grid order.
            Map<String, List<DynamicObject>> presentGroupNoMap = entryColl.stream().collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey(obj)));
            for (Entry<String, List<DynamicObject>> entry : presentGroupNoMap.entrySet()) {
                List<DynamicObject> dynObjList = entry.getValue();
                int size = dynObjList.size();
                // Only the first row of each group keeps an editable checkbox; the other rows
                // follow it through setSelectPresentByGroupNoIndex.
                for (int i = 1; i < size; i++) {
                    this.getView().setEnable(Boolean.FALSE, dynObjList.get(i).getInt("rowseq") - 1, new String[]{"isselect"});
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int rowIndex = this.getRowIndex(e);
        switch(key) {
            case "presentqty":
                // A missing price counts as zero, which makes the amount zero.
                BigDecimal presentPrice = this.getNullToZero("presentprice", rowIndex);
                FormShowParameter fsp = this.getView().getFormShowParameter();
                // The caller must pass amountprecision; unboxing a missing value throws. Rounding
                // mode is HALF_UP. For example, qty 3 × price 1.235 = 3.705, which becomes 3.71
                // at precision 2.
                int amountprecision = (Integer) fsp.getCustomParam("amountprecision");
                BigDecimal qty = this.getNullToZero("presentqty", rowIndex);
                BigDecimal taxAmount = qty.multiply(presentPrice).setScale(amountprecision, BigDecimal.ROUND_HALF_UP);
                this.setValue("presentsumamount", taxAmount, rowIndex);
                // After the amount is recalculated, the group's highlight is refreshed for the new
                // quantity.
                boolean red = qty.compareTo(BigDecimal.ZERO) == 0;
                boolean select = this.getBooleanValue("isselect", rowIndex);
                this.setPresentQtyCellBackColor(select && red, rowIndex);
                break;
            case "isselect":
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
                DynamicObject entryDynObj = entryColl.get(rowIndex);
                boolean isSelect = this.getBooleanValue("isselect", rowIndex);
                long betweenGroupTypeId = DynamicObjectUtils.getPkValue(entryDynObj, "betweengrouptype");
                // Collects the rows in the changed row's group that have a positive presentprice.
                List<DynamicObject> presentList = entryColl.stream().filter(obj -> this.getPresentGroupNoKey(entryDynObj).equals(this.getPresentGroupNoKey(obj))).filter(obj -> obj.getBigDecimal("presentprice").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
                // A preselected group of type 1102930993175991296 with no priced row cannot be
                // unchecked; the value is set back to true, and returning here skips group
                // propagation.
                if (1102930993175991296L == betweenGroupTypeId && presentList.size() == 0) {
                    if (!isSelect) {
                        this.setValue("isselect", true, rowIndex, false);
                    }
                    return;
                }
                // Copies the new checkbox state to every row of the group; unchecking also zeroes
                // presentqty on rows whose quantity is editable.
                this.setSelectPresentByGroupNoIndex(entryColl, this.getBooleanValue("isselect", rowIndex), rowIndex);
                long inGroupTypeId = DynamicObjectUtils.getPkValue(entryDynObj, "ingrouptype");
                // For ingrouptype 1102930620486668288, only the changed row's quantity becomes
                // editable when checked, and its highlight is recomputed.
                if (1102930620486668288L == inGroupTypeId) {
                    this.getView().setEnable(isSelect, rowIndex, new String[]{"presentqty"});
                    boolean isRed = entryDynObj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) == 0;
                    this.setPresentQtyCellBackColor(isSelect && isRed, rowIndex);
                }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch(key) {
            case BTNOK:
                DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
                JSONArray jsonArray = new JSONArray(10);
                if (!CommonUtils.isNull(entryColl)) {
                    // Selected grid indices come from rowseq - 1; Collectors.toSet has no defined
                    // order, so the returned array need not follow grid order.
                    Set<Integer> selectIndexSet = entryColl.stream().filter(obj -> obj.getBoolean("isselect")).map(obj -> obj.getInt("rowseq") - 1).collect(Collectors.toSet());
                    int[] selectedRows = selectIndexSet.stream().mapToInt(Integer::valueOf).toArray();
                    StringBuilder strBuilder = this.verifyPresentData(entryColl, selectedRows);
                    // Any validation message aborts with a tip, and the dialog stays open.
                    if (strBuilder.length() > 0) {
                        this.getView().showTipNotification(strBuilder.toString());
                        return;
                    }
                    // Each returned object carries the payload id as promotionentryid, plus the
                    // chosen quantity and amount.
                    int rowCount = selectedRows.length;
                    for (int i = 0; i < rowCount; ++i) {
                        int rowIndex = selectedRows[i];
                        JSONObject returnData = new JSONObject(2);
                        DynamicObject entryDynObj = entryColl.get(rowIndex);
                        returnData.put("promotionentryid", entryDynObj.get("promotionentryid"));
                        returnData.put("presentqty", entryDynObj.get("presentqty"));
                        returnData.put("presentsumamount", entryDynObj.get("presentsumamount"));
                        jsonArray.add(returnData);
                    }
                }
                // An empty selection is returned as a single entry with promotionentryid 0, so the
                // parent always receives a non-empty array.
                if (jsonArray.size() == 0) {
                    JSONObject returnData = new JSONObject(1);
                    returnData.put("promotionentryid", 0);
                    jsonArray.add(returnData);
                }
                // The data is handed to the parent before the view closes.
                this.getView().returnDataToParent(jsonArray);
                this.getView().close();
            default:
        }
    }

    /**
     * Maps one payload object onto a grid row; reference fields are written through their *_id
     * properties, and an absent nested object yields id 0.
     */
    private void setEntryDynObj(DynamicObject entryDynObj, JSONObject jsonObj) {
        entryDynObj.set("promotionpolicyid_id", this.getBaseDataId(jsonObj, "promotionpolicyid"));
        // promotiongroupno takes resultseq, which keeps the row key equal to the JSON key built by
        // getPresentGroupNoKey.
        entryDynObj.set("promotiongroupno", jsonObj.getInteger("resultseq"));
        entryDynObj.set("itemid_id", this.getBaseDataMasterId(jsonObj, "itemid_p"));
        entryDynObj.set("materialid_id", this.getBaseDataMasterId(jsonObj, "materialid_p"));
        entryDynObj.set("unitid_id", this.getBaseDataMasterId(jsonObj, "unitid_p"));
        entryDynObj.set("auxptyid_id", this.getBaseDataId(jsonObj, "auxptyid_p"));
        entryDynObj.set("presentsumamount", jsonObj.get("presentsumamount"));
        entryDynObj.set("promotionentryid", jsonObj.get("id"));
        entryDynObj.set("presentgroupno_id", this.getBaseDataMasterId(jsonObj, "presentgroupno"));
        long betweenGroupTypeId = this.getBaseDataMasterId(jsonObj, "betweengrouptype");
        entryDynObj.set("betweengrouptype_id", betweenGroupTypeId);
        long inGroupTypeId = this.getBaseDataMasterId(jsonObj, "ingrouptype");
        entryDynObj.set("ingrouptype_id", inGroupTypeId);
        entryDynObj.set("presentprice", jsonObj.get("presentprice"));
        // For ingrouptype 1102930547782602752, the payload quantity is the row's fixed presentqty.
        // Otherwise it becomes presentsumqty, the group total that verifyInGroupType checks
        // against.
        if (1102930547782602752L == inGroupTypeId) {
            entryDynObj.set("presentqty", jsonObj.get("presentqty"));
        } else {
            entryDynObj.set("presentsumqty", jsonObj.get("presentqty"));
        }
    }

    /**
     * Reads masterid from the nested object, or 0 when the object is absent; a nested object
     * without masterid fails on unboxing.
     */
    private long getBaseDataMasterId(JSONObject jsonObj, String key) {
        long id = 0L;
        if (jsonObj.getJSONObject(key) != null) {
            id = jsonObj.getJSONObject(key).getLong("masterid");
        }
        return id;
    }

    /**
     * Same as getBaseDataMasterId, but reads the nested "id"; the policy and auxiliary property
     * use this form.
     */
    private long getBaseDataId(JSONObject jsonObj, String key) {
        long id = 0L;
        if (jsonObj.getJSONObject(key) != null) {
            id = jsonObj.getJSONObject(key).getLong("id");
        }
        return id;
    }

    private BigDecimal getNullToZero(String key, int i) {
        // The field value must be a BigDecimal or null; null is mapped to zero.
        BigDecimal value = (BigDecimal) this.getValue(key, i);
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value;
        }
    }

    /**
     * The JSON and DynamicObject overloads must produce the same string,
     * "<promotiongroupno>_<presentgroupno id>"; a row's promotiongroupno is the payload's resultseq.
     */
    private String getPresentGroupNoKey(JSONObject jsonObj) {
        return jsonObj.getString("resultseq") + "_" + this.getBaseDataMasterId(jsonObj, "presentgroupno");
    }

    private String getPresentGroupNoKey(DynamicObject presentDynObj) {
        return presentDynObj.getString("promotiongroupno") + "_" + DynamicObjectUtils.getPkValue(presentDynObj, "presentgroupno");
    }

    /**
     * A coarser key holding only the result group, used to count distinct present groups picked
     * within one result group.
     */
    private String getPromotionGroupNoKey(DynamicObject promotionEntryDynObj) {
        return promotionEntryDynObj.getString("promotiongroupno");
    }

    /**
     * Sets isselect on every row sharing the key, including rowIndex itself. When unchecking, it
     * zeroes presentqty on every row except those with the fixed ingrouptype 1102930547782602752.
     */
    private void setSelectPresentByGroupNoIndex(DynamicObjectCollection entryColl, boolean isSelect, int rowIndex) {
        DynamicObject presentDynObj = entryColl.get(rowIndex);
        String noKey = this.getPresentGroupNoKey(presentDynObj);
        List<DynamicObject> presentList = entryColl.stream().filter(obj -> noKey.equals(this.getPresentGroupNoKey(obj))).collect(Collectors.toList());
        Iterator presentIterator = presentList.iterator();

        while (presentIterator.hasNext()) {
            DynamicObject dynObj = (DynamicObject) presentIterator.next();
            int index = dynObj.getInt("rowseq") - 1;
            this.setValue("isselect", isSelect, index);
            long inGroupTypeId = DynamicObjectUtils.getPkValue(dynObj, "ingrouptype");
            if (1102930547782602752L != inGroupTypeId && !isSelect) {
                this.setValue("presentqty", BigDecimal.ZERO, index);
            }
        }

    }

    /**
     * With nothing selected, only the empty-selection rule applies. Otherwise each selected row's
     * group is checked once for quantity rules, and then the between-group limits are checked over
     * all selected rows.
     */
    private StringBuilder verifyPresentData(DynamicObjectCollection entryColl, int[] selectedRows) {
        StringBuilder strBuilder = new StringBuilder();
        if (selectedRows.length == 0) {
            Map<String, List<DynamicObject>> presentGroupNoMap = entryColl.stream().collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey(obj)));
            Map<String, List<DynamicObject>> pricePresentGroupNoMap = entryColl.stream().filter(obj -> obj.getBigDecimal("presentprice").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey(obj)));
            int size = pricePresentGroupNoMap.size();
            // Skipping every present is allowed only when each group has a positively priced row.
            // For example, with groups A and B, where B has only zero-priced rows, the priced map
            // has size 1 against 2, so the message is added.
            if (size == 0 || presentGroupNoMap.size() != size) {
                strBuilder.append(ResManager.loadKDString("请至少勾选1个赠品组。", "PromotionPresentPlugin_0", "occ-ocbsoc-formplugin", new Object[0]));
            }
        } else {
            Set<Integer> inTypeRowIndexSet = new HashSet(10);
            List<DynamicObject> selectPresentDynObjList = new ArrayList(10);
            int rowCount = selectedRows.length;

            for (int i = 0; i < rowCount; ++i) {
                int selectRow = selectedRows[i];
                // inTypeRowIndexSet holds 1-based rowseq values, hence selectRow + 1. Once one row
                // of a group is checked, its other selected rows are skipped, so each group yields
                // at most one message.
                if (!inTypeRowIndexSet.contains(selectRow + 1)) {
                    strBuilder.append(this.verifyInGroupType(entryColl, selectRow, inTypeRowIndexSet));
                }
                selectPresentDynObjList.add(entryColl.get(selectRow));
            }
            strBuilder.append(this.verifyBetweenGroupType(selectPresentDynObjList));
        }
        return strBuilder;
    }

    /**
     * Checks only rows with ingrouptype 1102930620486668288. sumQty is the selected row's
     * presentsumqty, and allPresentQty sums presentqty over every row of the group, selected or
     * not. With a total of 10, rows of 3 and 8 (sum 11) fail the first rule, 0 and 0 fail the
     * second, and 4 and 6 pass.
     */
    private String verifyInGroupType(DynamicObjectCollection entryColl, int selectRowIndex, Set<Integer> rowIndexSet) {
        String msg = "";
        DynamicObject presentDynObj = entryColl.get(selectRowIndex);
        long inGroupTypeId = DynamicObjectUtils.getPkValue(presentDynObj, "ingrouptype");
        if (1102930620486668288L == inGroupTypeId) {
            String noKey = this.getPresentGroupNoKey(presentDynObj);
            List<DynamicObject> detailPresentList = entryColl.stream().filter(obj -> noKey.equals(this.getPresentGroupNoKey(obj))).collect(Collectors.toList());
            BigDecimal sumQty = this.getNullToZero("presentsumqty", selectRowIndex);
            BigDecimal allPresentQty = detailPresentList.stream().map(obj -> obj.getBigDecimal("presentqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<Integer> seqList = detailPresentList.stream().map(obj -> obj.getInt("rowseq")).collect(Collectors.toList());
            // Records the group's rowseq values so the caller skips the group's other selected
            // rows.
            rowIndexSet.addAll(seqList);
            String seqStr = StringUtils.join(seqList.toArray(), ',');
            if (sumQty.compareTo(allPresentQty) < 0) {
                msg = MessageFormat.format(ResManager.loadKDString("分录序号为“{0}”中,同结果组下同一个赠品组中的指定明细数量之和不能大于指定合计总数量。", "PromotionPresentPlugin_1", "occ-ocbsoc-formplugin", new Object[0]), seqStr);
            } else if (BigDecimal.ZERO.compareTo(allPresentQty) >= 0) {
                msg = MessageFormat.format(ResManager.loadKDString("分录序号为“{0}”中,同结果组下的同一个赠品组的指定明细数量加起来必须大于0。", "PromotionPresentPlugin_2", "occ-ocbsoc-formplugin", new Object[0]), seqStr);
            }
        }
        return msg;
    }

    private String verifyBetweenGroupType(List<DynamicObject> selectPresentDynObjList) {
        // Selected rows of type 1102930993175991296 are exempt; the rest are grouped by
        // betweengrouptype.
        Map<Long, List<DynamicObject>> selectPresentDynObjMap = selectPresentDynObjList.stream().filter(obj -> DynamicObjectUtils.getPkValue(obj, "betweengrouptype") != 1102930993175991296L).collect(Collectors.groupingBy(obj -> DynamicObjectUtils.getPkValue(obj, "betweengrouptype")));
        String msg = "";
        Iterator entryIterator = selectPresentDynObjMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Entry<Long, List<DynamicObject>> entry = (Entry) entryIterator.next();
            List<DynamicObject> dynObjList = (List) entry.getValue();
            // Within one betweengrouptype, rows are split by result group, and distinct present
            // group keys are counted for each.
            Map<String, List<DynamicObject>> promotionGroupNoMap = (Map) dynObjList.stream().collect(Collectors.groupingBy(obj -> this.getPromotionGroupNoKey(obj)));
            long key = entry.getKey();
            Iterator groupIterator = promotionGroupNoMap.entrySet().iterator();

            while (groupIterator.hasNext()) {
                Entry<String, List<DynamicObject>> mapEntry = (Entry) groupIterator.next();
                List<DynamicObject> promotionGroupDynObjList = (List) mapEntry.getValue();
                long size = promotionGroupDynObjList.stream().map(obj -> this.getPresentGroupNoKey(obj)).distinct().count();
                // The five listed type ids allow at most 1, 2, 3, 4 and 5 present groups per
                // result group; unlisted types have no limit. For example, three groups under
                // 1102931183597146112 gives 3 > 2, so a message is built.
                if (key == 1102931071542367232L && size > 1L || key == 1102931183597146112L && size > 2L || key == 1102931251427677184L && size > 3L || key == 1102931317823262720L && size > 4L || key == 1102931412899992576L && size > 5L) {
                    List<Integer> seqList = promotionGroupDynObjList.stream().map(obj -> obj.getInt("rowseq")).collect(Collectors.toList());
                    msg = MessageFormat.format(ResManager.loadKDString("分录序号为“{0}”中勾选的赠品组数量不能超过同结果组下“赠品组间执行方式”中的任选数量。", "PromotionPresentPlugin_3", "occ-ocbsoc-formplugin", new Object[0]), StringUtils.join(seqList.toArray(), ','));
                }
            }
        }
        return msg;
    }

    /**
     * Overload that looks up the grid control itself before styling.
     */
    private void setPresentQtyCellBackColor(boolean isSelect, int rowIndex) {
        EntryGrid entryGridControl = (EntryGrid) this.getControl("entryentity");
        this.setPresentQtyCellBackColor(entryGridControl, isSelect, rowIndex);
    }

    /**
     * The flag means "paint yellow"; callers pass selected and zero quantity. The group's rows end
     * up yellow only if, in addition, every row in the group has zero presentqty.
     */
    private void setPresentQtyCellBackColor(EntryGrid entryGridControl, boolean isSelect, int rowIndex) {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        DynamicObject presentDynObj = entryColl.get(rowIndex);
        String noKey = this.getPresentGroupNoKey(presentDynObj);
        List<DynamicObject> presentList = entryColl.stream().filter(obj -> noKey.equals(this.getPresentGroupNoKey(obj))).collect(Collectors.toList());
        ArrayList<CellStyle> cellStyleList = new ArrayList();
        Iterator presentIterator = presentList.iterator();
        // Once a row in the group has a nonzero quantity, every row in the group is painted white.
        if (isSelect && presentList.stream().anyMatch(obj -> obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) != 0)) {
            isSelect = false;
        }

        // One CellStyle per row of the group, each targeting its presentqty cell at rowseq - 1.
        while (presentIterator.hasNext()) {
            DynamicObject dynObj = (DynamicObject) presentIterator.next();
            int index = dynObj.getInt("rowseq") - 1;
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(index);
            cellStyle.setFieldKey("presentqty");
            cellStyle.setBackColor(isSelect ? "#ffff00" : "#ffffff");
            cellStyleList.add(cellStyle);
        }
        // Styles are applied in one call for the whole group.
        entryGridControl.setCellStyle(cellStyleList);
    }
}
