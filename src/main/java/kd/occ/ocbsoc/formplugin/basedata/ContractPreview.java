/*
 * Shows a contract document built from a template that belongs to a parent bill, inside an
 * embedded WebOffice editor. On creation, if a saved copy already exists at the bill's storage
 * path, that copy is opened as it is. Otherwise the template is opened and all bookmarks are
 * requested; the callback fills each "variable" bookmark with a formatted bill value, or with the
 * entry table. Save and attachment buttons make the editor upload the document. afterUpload then
 * stores it at that fixed path and, except for a plain save, links it to the bill's signattachment
 * panel.
 */
package kd.occ.ocbsoc.formplugin.basedata;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.DateFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.occ.ocbsoc.common.business.helper.TemplateHelper;
import kd.occ.ocbsoc.common.utils.CommonTplUtils;

/**
 * 合同文件预览插件
 */
public class ContractPreview extends AbstractFormPlugin implements UploadListener, WebOfficeDataListener {
    private static final Log log = LogFactory.getLog(ContractPreview.class);
    /**
     * Key of the WebOffice control; afterUpload also compares the upload callback key with it to
     * ignore uploads from other controls.
     */
    private static final String WEBOFFICEAP = "webofficeap";
    /**
     * Filled lazily by getParentDataEntity and never reset. getPath, replaceMark, decimalFmt and
     * getEntryTable read it, so getParentDataEntity must run first in every flow.
     */
    private MainEntityType parentEntityType = null;

    /**
     * Registers this plugin for toolbar clicks and for WebOffice upload and data events; without
     * these registrations itemClick, afterUpload and onGetAllBookmarks would not be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fetching the parent bill first also fills parentEntityType, which getPath needs to build
        // the storage path.
        DynamicObject parDym = this.getParentDataEntity(false);
        String path = this.getPath(parDym);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        AttachmentFileService afs = new AttachmentFileService();
        // A stored copy is opened without bookmark replacement, so edits saved earlier are kept;
        // only a fresh template gets its bookmarks filled through the "replaceMark" callback id.
        if (afs.exists(path)) {
            log.info("path = " + path);
            webOffice.open(UrlService.getAttachmentFullUrl(path));
        } else {
            webOffice.open(this.getFullUrl(parDym));
            webOffice.getAllBookmarks("replaceMark");
        }
    }

    /**
     * 获取文件存储路径
     *
     * @param parDym 父单据数据包
     */
    private String getPath(DynamicObject parDym) {
        // Builds the fixed storage path from entity name, template pk and bill number. For
        // example, entity X, template pk 1001 and billno HT-001 give "/X/1001/HT-001" plus the
        // document suffix. It throws when the template or its url is null, and the same path is
        // used for both reading and writing the stored copy.
        DynamicObject template = parDym.getDynamicObject("template");
        if (null != template && null != template.getString("url")) {
            /*
             * 保存附件的路径：/实体标识/模板pk值/文件名+文档后缀
             */
            return '/' + this.parentEntityType.getName() + '/' + template.getPkValue() + '/'
                + this.getFileName(parDym) + TemplateHelper.getDocFileSuffix();
        } else {
            throw new KDBizException(
                ResManager.loadKDString("获取模板文件信息失败，请维护模板文件信息", "ContractPreview_0", "occ-ocbsoc-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        // Item keys are lowercased, so toolbar keys match regardless of case.
        String key = evt.getItemKey().toLowerCase();
        switch (key) {
            case "bar_save":
                // The item key is passed as the save id; genAttachment later compares the upload's
                // "id" with bar_save to decide whether to stop after storing the file.
                webOffice.save(this.getFileName(this.getParentDataEntity(false)) + TemplateHelper.getDocFileSuffix(),
                    key);

                break;
            case "bar_reload":
                // Reload is destructive, so it only asks for confirmation here; confirmCallBack
                // does the work when the same key comes back with Yes.
                this.getView().showConfirm(
                    ResManager.loadKDString("重新加载会按照模板重新构造数据，是否继续？", "ContractPreview_1", "occ-ocbsoc-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));

                break;
            case "download":
                // Saves to the user's machine only; nothing is written to attachment storage or
                // linked to the bill.
                webOffice.saveAsLocal();

                break;
            case "bar_attachment":
                // Same upload as bar_save, but because the id is not bar_save, genAttachment goes
                // on to link the file to the signattachment panel.
                webOffice.save(this.getFileName(this.getParentDataEntity(false)) + TemplateHelper.getDocFileSuffix(),
                    key);

                break;
            case "btn_replace":
                // Runs bookmark replacement again on the document that is currently open, using
                // current bill values.
                webOffice.getAllBookmarks("replaceMark");

                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes
            && Objects.equals("bar_reload", e.getCallBackId().toLowerCase())) {
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            // Closes first, then reopens the original template rather than the stored copy,
            // discarding edits in the editor. The stored copy changes only on the next save.
            webOffice.close();
            webOffice.open(this.getFullUrl(this.getParentDataEntity(false)));
            webOffice.getAllBookmarks("replaceMark");
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        // Uploads raised by other controls also reach this listener and are ignored here.
        if (!WEBOFFICEAP.equals(evt.getCallbackKey())) {
            return;
        }
        Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("生成附件失败，请稍后再试。", "ContractPreview_2", "occ-ocbsoc-formplugin"));

            return;
        }
        // 从文件信息提取保存到对应附件控件中
        @SuppressWarnings("unchecked")
        Map<String, Object> urlData = (Map<String, Object>)urls[0];
        this.genAttachment(urlData);
    }

    /**
     * 获取模板文件的完整URL
     *
     * @param parDym 父单据数据包
     */
    private String getFullUrl(DynamicObject parDym) {
        // Unlike getPath, this also rejects an empty template url, not just a null one.
        DynamicObject template = parDym.getDynamicObject("template");
        if (template == null) {
            throw new KDBizException(
                ResManager.loadKDString("获取模板失败，请重试。", "ContractPreview_3", "occ-ocbsoc-formplugin"));
        }
        String templateUrl = template.getString("url");
        if (StringUtils.isEmpty(templateUrl)) {
            throw new KDBizException(
                ResManager.loadKDString("未获取到模板文件信息，请先维护模板。", "ContractPreview_4", "occ-ocbsoc-formplugin"));
        }
        // The relative template path is URL-encoded in UTF-8 before the absolute attachment URL is
        // built, and that URL is what the editor opens.
        String fullUrl = UrlService.getAttachmentFullUrl(CommonTplUtils.urlEncode(templateUrl, "utf-8"));
        log.info("url encode fileUrl 相对路径 ： " + templateUrl + " , 绝对路径 ： " + fullUrl);
        return fullUrl;
    }

    /**
     * 保存生成的附件
     *
     * @param urlData 上传文件信息
     */
    private void genAttachment(Map<String, Object> urlData) {
        DynamicObject parentEntity = this.getParentDataEntity(false);
        String tempUrl = (String)urlData.get("url");
        log.info("临时文件 tempUrl : " + tempUrl);
        // The "url" entry is the key of the uploaded file in the temporary file cache, not a
        // storage path.
        if (StringUtils.isEmpty(tempUrl)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("生成附件错误，临时文件路径不存在。", "ContractPreview_5", "occ-ocbsoc-formplugin"));
            return;
        }
        // 临时文件缓存对象
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 获取临时文件的输入流
        InputStream in = cache.getInputStream(tempUrl);
        // 获取空间文件大小
        int size = 0;
        // The byte count is read before the stream is handed to upload, which consumes it; the
        // count is later stored as the attachment size.
        try {
            size = in.available();
        } catch (IOException e) {
            String errInfo =
                MessageFormat.format(ResManager.loadKDString("读取文件字节数失败。", "ContractPreview_13", "occ-ocbsoc-formplugin"),
                    e.getMessage());
            throw new KDBizException(errInfo);
        }
        String fileName = (String)urlData.get("name");
        // A name without a dot gets the document suffix, so "HT-001" becomes "HT-001" plus the
        // suffix, while "HT-001.docx" is kept as it is.
        if (!fileName.contains(".")) {
            // 添加文件后缀名
            fileName = fileName + TemplateHelper.getDocFileSuffix();
        }
        String path = this.getPath(parentEntity);
        // 创建空间文件对象
        FileItem fileItem = new FileItem(fileName, path, in);
        // Together with the delete below, this keeps the stored copy at one fixed path, replacing
        // the previous version instead of creating a new file; afterCreateNewData relies on that
        // path to find it.
        fileItem.setCreateNewFileWhenExists(false);
        // 创建空间文件服务对象
        FileService service = FileServiceFactory.getAttachmentFileService();
        // 如果专用文件夹中已存在，则先进行删除
        service.delete(path);
        // 将文件上传至附件文件服务
        String url = service.upload(fileItem);
        // Closed only after upload has finished reading it.
        try {
            in.close();
        } catch (IOException e) {
            // The file is uploaded; a failed close of the temporary stream changes nothing.
        }
        // 判断是否是保存按钮的点击导致的附件生成
        if (Objects.equals("bar_save", urlData.get("id"))) {
            // A plain save stops here: the file is stored but not linked to the bill.
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功", "ContractPreview_7", "occ-ocbsoc-formplugin"));
            return;
        }
        // 构造附件数据
        List<Map<String, Object>> data = new ArrayList<>();
        // The list holds one attachment description; its uid is added below depending on whether a
        // same-named attachment exists.
        Map<String, Object> map = new HashMap<>();
        map.put("name", fileName);
        map.put("url", url);
        map.put("size", size);
        data.add(map);
        /*
         * 若已存在改文件名的附件，则进行覆盖，若不存在改文件名的附件且使用电子签章单据类型已经存在附件，则提示“电子签章的附件只允许出现一份”，若不存在改文件名的附件且允许上传附件，则直接上传
         */
        QFilter[] filters = new QFilter[] {new QFilter("finterid", "=", parentEntity.getPkValue().toString())
            , new QFilter("fbilltype", "=", parentEntityType.getName()),
            new QFilter("fattachmentpanel", "=", "signattachment")};
        DynamicObject matchedAttach = null;
        // Queries attachments of this bill id and entity type in the signattachment panel only;
        // the first one whose name equals fileName exactly is treated as the one to replace.
        DynamicObjectCollection bos_attachment =
            QueryServiceHelper.query("bos_attachment", "id, fnumber,fattachmentname", filters);
        for (DynamicObject attach : bos_attachment) {
            String fattachmentname = attach.getString("fattachmentname");
            if (fileName.equals(fattachmentname)) {
                matchedAttach = attach;
                break;
            }
        }
        if (matchedAttach == null) {
            // 若是电子签章单据中已经上传过
            if (parentEntity.getBoolean("iselecsignature") && bos_attachment.size() >= 1) {
                // With electronic signature on, any existing attachment in the panel blocks a
                // differently named one; without it, a new attachment is added.
                this.getView().showErrorNotification(ResManager.loadKDString("生成附件失败，使用电子签章的合同仅允许上传一份附件",
                    "ContractPreview_8", "occ-ocbsoc-formplugin"));
                return;
            }
            // A new attachment takes the uid that came with the upload.
            map.put("uid", urlData.get("uid"));
        } else {
            // 更新附件，此为若存在签章附件只需要更换成新的
            map.put("uid", matchedAttach.getString("fnumber"));
        }
        // 将附件关联到单据的签章附件面板
        AttachmentServiceHelper.upload(this.parentEntityType.getName(), parentEntity.getPkValue(), "signattachment",
            data);
        // Reached only after the attachment list was sent with either the upload's uid or the
        // fnumber of the matched attachment.
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("生成附件成功", "ContractPreview_9", "occ-ocbsoc-formplugin"));
    }

    /**
     * 获取父单据数据包
     *
     * @param includeEntry 是否包含分录
     */
    private DynamicObject getParentDataEntity(boolean includeEntry) {
        // 获取页面参数
        FormShowParameter param = this.getView().getFormShowParameter();
        // Two sources are tried in order. First the live parent page named by "contractPageID",
        // whose model holds unsaved edits. Otherwise the bill is loaded from the database by
        // "entityId" and "billId".
        String parentPageId = (String)param.getCustomParam("contractPageID");
        if (!StringUtils.isEmpty(parentPageId)) {
            // 页面参数经过URL编码，使用"utf-8"解码
            parentPageId = CommonTplUtils.urlDecode(parentPageId, "utf-8");
            // 获取父页面视图
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            // The parent page may have been closed or expired since this page opened.
            if (parentView == null) {
                throw new KDBizException(ResManager.loadKDString("获取父页面失败，父页面不存在或者已经超时过期。",
                    "ContractPreview_10", "occ-ocbsoc-formplugin"));
            }
            // parentEntityType is set only on the first call; later calls reuse it even if the
            // source changes.
            if (this.parentEntityType == null) {
                this.parentEntityType = parentView.getModel().getDataEntityType();
            }
            // includeEntry is true only in replaceMark, which needs the entry rows for the table.
            return parentView.getModel().getDataEntity(includeEntry);
        } else {
            String entityId = (String)param.getCustomParam("entityId");
            Object billId = param.getCustomParam("billId");
            // A billId of Long zero counts as missing, just as an empty entityId does.
            if (entityId != null && !StringUtils.isEmpty(entityId) && !Objects.equals(billId, 0L)) {
                if (this.parentEntityType == null) {
                    this.parentEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                }
                return BusinessDataServiceHelper.loadSingle(billId, entityId);
            } else {
                throw new KDBizException(
                    ResManager.loadKDString("获取参数信息失败，请稍后再试。", "ContractPreview_11", "occ-ocbsoc-formplugin"));
            }
        }
    }

    /**
     * 生成文件名
     *
     * @param parDym 父单据数据包
     */
    private String getFileName(DynamicObject parDym) {
        // The file name is just the bill number; a null billno is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        String billno = parDym.getString("billno");
        sb.append(billno);
        return sb.toString();
    }

    /**
     * 模板占位符替换
     *
     * @param bookmarks 书签集合
     */
    private void replaceMark(List<String> bookmarks) {
        // Does nothing for a null or empty list, so a document without bookmarks triggers no
        // parent lookup and no editor call.
        if (null == bookmarks || bookmarks.isEmpty()) {
            return;
        }
        DynamicObject parentEntity = this.getParentDataEntity(true);
        // 创建待替换标签集合
        List<WebOfficeMark> marks = new ArrayList<>(15);
        // Only bookmarks starting with "variable" are handled; others are left untouched in the
        // document.
        for (String bookmark : bookmarks) {
            if (StringUtils.isEmpty(bookmark) || !bookmark.startsWith("variable")) {
                continue;
            }
            // 变量格式：前缀_字段标识
            // 非分录变量转换成对应的值，分录变量需要转换成表格
            String billFieldKey = bookmark.substring(bookmark.indexOf('_') + 1, bookmark.length());
            // The field key is the text after the first underscore. "variable_billno" gives
            // "billno", "variable_billentry" gives the table case, and a name with no underscore
            // gives indexOf -1 + 1 = 0, so the whole bookmark name is used as the key.
            if (StringUtils.isEmpty(billFieldKey)) {
                continue;
            }
            if (Objects.equals("billentry", billFieldKey)) {
                // 获取分录表格数据
                String[][] datas = this.getEntryTable(parentEntity);
                // Tables are inserted immediately, one call per table bookmark, while scalar marks
                // are collected and sent together at the end.
                if (datas != null && datas.length > 0) {
                    WebOffice webOffice = this.getControl(WEBOFFICEAP);
                    webOffice.addTable(bookmark, datas);
                }
            } else {
                // Header fields are resolved on the cached parent type; an unknown key produces an
                // empty string, so the bookmark is cleared instead of skipped.
                IDataEntityProperty prop = this.parentEntityType.findProperty(billFieldKey);
                Object value = prop == null ? StringUtils.getEmpty()
                    : this.valueFmt(parentEntity, prop, parentEntity.get(billFieldKey));
                marks.add(new WebOfficeMark(bookmark, value.toString()));
            }
        }
        // All scalar replacements go to the editor in one modifyMarks call, and only when at least
        // one was collected.
        if (!marks.isEmpty()) {
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            webOffice.modifyMarks(marks);
        }
    }

    /**
     * 值格式转换
     *
     * @param dym 数据包
     * @param prop 属性
     * @param value 原值
     */
    private Object valueFmt(DynamicObject dym, IDataEntityProperty prop, Object value) {
        // A null value becomes an empty string before any type check, so the formatting branches
        // never see null.
        if (value == null) {
            return StringUtils.getEmpty();
        }
        // Branch order matters: each property is formatted by the first matching type, and
        // anything unmatched is returned unchanged.
        if (prop == null || prop instanceof BigIntProp) {
            return value;
        } else if (prop instanceof LargeTextProp) {
            // Large text is read from the companion "<name>_tag" field of the same data object,
            // not from the value passed in.
            return dym.getString(prop.getName() + "_tag");
        } else if (prop instanceof DecimalProp) {
            return this.decimalFmt(dym, null, (DecimalProp)prop, (BigDecimal)value);
        } else if (prop instanceof DateProp) {
            // The user's date format is looked up once per page and kept in the page cache under
            // "DateProp_Fmt"; an empty format falls back to the property's own format.
            String fmt = this.getPageCache().get("DateProp_Fmt");
            if (fmt == null) {
                // 获取用户的日期格式
                fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
                this.getPageCache().put("DateProp_Fmt", fmt);
            }
            if (StringUtils.isEmpty(fmt)) {
                return ((DateProp)prop).getDateFormat().format(value);
            } else {
                // 按用户格式格式化
                DateFormat df = new DateFormat();
                return df.getDateTimeFormat(fmt).format(value);
            }
        } else if (prop instanceof DateTimeProp) {
            // Combines the user's date and time formats, for example "yyyy-MM-dd" and "HH:mm" into
            // "yyyy-MM-dd HH:mm". The result is cached under "DateTimeProp_Fmt", and the time part
            // is added only when a timeFormat is present.
            String fmt = this.getPageCache().get("DateTimeProp_Fmt");
            if (fmt == null) {
                // 获取用户的日期格式和时间格式
                fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
                Map<String, String> timeMap = InteServiceHelper.getTimeFormat(UserServiceHelper.getCurrentUserId());
                if (timeMap.get("timeFormat") != null) {
                    fmt += ' ' + timeMap.get("timeFormat");
                    this.getPageCache().put("DateTimeProp_Fmt", fmt);
                } else {
                    this.getPageCache().put("DateTimeProp_Fmt", fmt);
                }
            }
            if (StringUtils.isEmpty(fmt)) {
                return ((DateTimeProp)prop).getDateFormat().format(value);
            } else {
                // 按用户格式格式化
                DateFormat df = new DateFormat();
                return df.getDateTimeFormat(fmt).format(value);
            }
        } else if (prop instanceof BasedataProp) {
            // Uses the base data's display property when one is set, otherwise its "name" field.
            String displayProp = ((BasedataProp)prop).getDispProp().getName();
            return StringUtils.isEmpty(displayProp) ? ((DynamicObject)value).getString("name")
                : ((DynamicObject)value).getString(displayProp);
        } else if (prop instanceof ComboProp) {
            // Combo values are looked up by their stored item value, converting the stored code to
            // the item text.
            return ((ComboProp)prop).getItemByName(value.toString());
        } else {
            return value;
        }
    }

    /**
     * 按精度格式化数值
     */
    private Object decimalFmt(DynamicObject parentDym, DynamicObject row, DecimalProp prop, BigDecimal value) {
        // Rounds first to the property's own scale with HALF_UP, for example 12.345 at scale 2
        // becomes 12.35; a scale of 0 leaves the value as it is.
        int scale = prop.getScale();
        if (scale != 0) {
            value = value.setScale(scale, RoundingMode.HALF_UP);
        }
        String ctlPropName = prop.getControlPropName();
        // Without a controlling property, the default-locale NumberFormat is applied, which adds
        // grouping and keeps at most three decimals, for example 12345.6789 becomes "12,345.679".
        if (StringUtils.isEmpty(ctlPropName)) {
            return NumberFormat.getNumberInstance().format(value);
        }
        IDataEntityProperty ctlProp = this.parentEntityType.findProperty(ctlPropName);
        // The controlling currency or unit is read from the entry row when that property lives in
        // an entry, otherwise from the header.
        DynamicObject ctlPropValue =
            ctlProp.getParent() instanceof EntryType ? (DynamicObject)ctlProp.getValue(row)
                : (DynamicObject)ctlProp.getValue(parentDym);
        if (ctlPropValue == null) {
            return NumberFormat.getNumberInstance().format(value);
        }
        if (prop instanceof AmountProp) {
            // 通过币别设置精度
            int precision = ctlPropValue.getInt("amtprecision");
            if (precision != 0) {
                value = value.setScale(precision, RoundingMode.HALF_UP);
            }
            String sign = ctlPropValue.getString("sign");
            if (!StringUtils.isEmpty(sign)) {
                return sign + value;
            }
        } else if (prop instanceof QtyProp) {
            // 通过计量单位设置精度
            int precision = ctlPropValue.getInt("precision");
            if (precision != 0) {
                return value.setScale(precision, RoundingMode.HALF_UP);
            }
        }
        return value;
    }

    /**
     * 构造分录表格数据（首行为表头），无分录时返回null
     *
     * @param dataEntity 父单据数据包
     */
    private String[][] getEntryTable(DynamicObject dataEntity) {
        // Returns null when there are no entry rows, and replaceMark then inserts no table.
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("billentry");
        if (entry == null || entry.size() == 0) {
            return null;
        }
        List<String> vars = this.getMatEntryVar();
        // 包含标题行
        int rowCount = entry.size() + 1;
        // Both header and body follow the fixed column list, so 2 entry rows with 7 columns give a
        // 3 by 7 array whose row 0 is the header.
        int colCount = vars.size();
        String[][] datas = new String[rowCount][colCount];
        // 添加表头
        for (int j = 0; j < colCount; j++) {
            String key = vars.get(j);
            // Any key containing "seq" gets the fixed localized sequence label instead of a
            // property caption.
            if (key.contains("seq")) {
                datas[0][j] = ResManager.loadKDString("序号", "ContractPreview_12", "occ-ocbsoc-formplugin");
                continue;
            }
            if (key.contains(".")) {
                // material.masterid.number
                key = StringUtils.split(key, true, '.')[0];
            }
            // Dotted paths are looked up by their first segment, so "material.masterid.number"
            // takes its caption from "material".
            IDataEntityProperty prop = this.parentEntityType.findProperty(key);
            if (prop == null) {
                datas[0][j] = "";
            } else {
                datas[0][j] = prop.getDisplayName().getLocaleValue();
            }
        }
        // 添加表体
        for (int i = 1; i < rowCount; i++) {
            DynamicObject row = entry.get(i - 1);
            for (int j = 0; j < colCount; j++) {
                String key = vars.get(j);
                if (key.contains(".")) {
                    // material.masterid.number
                    key = StringUtils.split(key, true, '.')[0];
                }
                // The value is read with the full dotted path from the row, while the property for
                // formatting comes from the first segment only. String values skip formatting.
                Object value = row.get(vars.get(j));
                IDataEntityProperty prop = this.parentEntityType.findProperty(key);
                datas[i][j] =
                    value instanceof String ? value.toString()
                        : this.entryValueFmt(dataEntity, prop, row, value).toString();
            }
        }
        return datas;
    }

    /**
     * 分录值格式转换
     *
     * @param parentDym 父单据数据包
     * @param prop 属性
     * @param row 分录行
     * @param value 原值
     */
    private Object entryValueFmt(DynamicObject parentDym, IDataEntityProperty prop, DynamicObject row, Object value) {
        // Null becomes an empty string; an unknown property or a missing row returns the raw
        // value.
        if (value == null) {
            return StringUtils.getEmpty();
        }
        if (prop == null || row == null) {
            return value;
        }
        if (prop instanceof DecimalProp) {
            // Decimals get the row as well, so a controlling currency or unit stored in the entry
            // row can be found.
            return this.decimalFmt(parentDym, row, (DecimalProp)prop, (BigDecimal)value);
        }
        // 其余类型按分录行数据转换
        return this.valueFmt(row, prop, value);
    }

    /**
     * 获取分录变量替换
     */
    private List<String> getMatEntryVar() {
        // Fixed column order of the entry table; the header and the body both index into this
        // list, so changing it changes both together.
        List<String> vars = new ArrayList<>();
        vars.add("seq");
        vars.add("material.masterid.number");
        vars.add("materialname");
        vars.add("qty");
        vars.add("unit");
        vars.add("priceandtax");
        vars.add("amountandtax");
        return vars;
    }

    /**
     * No-op, as are the other empty handlers below; the WebOfficeDataListener interface requires
     * them, and this plugin only acts on onGetAllBookmarks.
     */
    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {

    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        // Only the "replaceMark" id is handled; it is the id passed on creation, on reload and by
        // the btn_replace button.
        if (Objects.equals("replaceMark", e.getId())) {
            // 替换变量
            this.replaceMark(e.getBookmarks());
        }
    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {

    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {

    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {

    }


}
