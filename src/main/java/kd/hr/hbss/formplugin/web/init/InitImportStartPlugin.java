/*
 * Drives the start page of an import. When the page opens, it reads the custom parameters and may
 * create the configured import plugin, which supplies the default import type, the controls to
 * lock and the key-field choices. Without such a plugin, the key-field choices come from the
 * entity's importable fields and are then reordered. An upload checks the template header of the
 * Excel file, counts its non-empty data rows and stores the file path. The OK button needs that
 * path, and a key field for non-"new" imports, before it opens the importing form in place of this
 * page with the batch data held in the "hbss" app cache.
 */
package kd.hr.hbss.formplugin.web.init;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class InitImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Written to only when an upload fails with something other than a KDBizException.
     */
    private static Log log = LogFactory.getLog(InitImportStartPlugin.class);


    @Override
    public void initialize() {
        // The upload image is wired through UploadListener rather than a click, so selected files
        // arrive in upload().
        this.addClickListeners("btnok", "btndownload", "btnresetfile");
        Image uploadImage = (Image) getControl("btnupload");
        uploadImage.addUploadListener(this);
    }

    /**
     * Returns true when the property's name equals the key of any filtered item, or either key of
     * a date range field. For example, a date range whose start key is "startdate" lets the
     * "startdate" property count even though the item's own key differs.
     */
    private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
        for (EntityItem<?> item : newItems) {
            if (item instanceof DateRangeField) {
                DateRangeField field = (DateRangeField) item;
                if (field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
                    return true;
                }
            }
            if (prop.getName().equals(item.getKey()))
                return true;
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until upload() accepts a file.
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        FormShowParameter showParam = getView().getFormShowParameter();
        String appid = (String) showParam.getCustomParam("ServiceAppId");
        String checkrightappid = (String) showParam.getCustomParam("CheckRightAppId");
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        String listName = (String) showParam.getCustomParam("ListName");
        String pluginName = getImportPlugin(showParam);
        Label title = (Label) this.getControl("title");
        // English titles get two non-breaking spaces in front; every other language shows the list
        // name as it is.
        if (Lang.en_US == RequestContext.get().getLang())
        {
            title.setText("&nbsp;&nbsp;" + listName);
        }
        else
        {
            title.setText(listName);
        }
        this.init(appid, checkrightappid, listName, billFormId, pluginName);
    }

    private void init(String appid, String checkRightAppId, String listName, String billFormId, String pluginName) {
        ComboEdit combo = (ComboEdit) getControl("keyfields");
        // These defaults apply when no plugin is named or the plugin is not a BatchImportPlugin:
        // nothing locked, type "new", no key field, and combo items built from metadata.
        List<String> lockKeys = new ArrayList<>(0);
        String importType = "new";
        String keyfields = null;
        List<ComboItem> keyfieldItems = new ArrayList<>(0);
        if (StringUtils.isNotBlank(pluginName))
        {
            try
            {
                // The class is created by reflection, and these three checked failures are
                // rethrown unchecked, which aborts page setup.
                IImportDataPlugin plugin = (IImportDataPlugin) Class.forName(pluginName).newInstance();
                if (plugin instanceof BatchImportPlugin) {
                    ((BatchImportPlugin)plugin).setContext(RequestContext.get(),
                            new ImportContext(this.getView(), null, appid, checkRightAppId, listName, billFormId, null, null), null);
                    BatchImportPlugin plug = ((BatchImportPlugin)plugin);
                    lockKeys = plug.getDefaultLockUIs();
                    String pluginImportType = plug.getDefaultImportType();
                    if (StringUtils.isNotBlank(pluginImportType))
                    {
                        importType = pluginImportType;
                    }
                    keyfields = plug.getDefaultKeyFields();
                    // Copied into a new ArrayList so the insert of "id" and the reordering below
                    // change this list and not the plugin's.
                    keyfieldItems = new ArrayList<>(plug.getOverrideFieldsConfig());
                }
            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }
        // A "new" import needs no matching rule, so the key-field combo is always disabled in that
        // case; propertyChanged keeps the same rule later.
        if ("new".equals(importType) && !lockKeys.contains("keyfields"))
        {
            lockKeys.add("keyfields");
        }
        this.getView().setEnable(false, lockKeys.toArray(new String[]{}));

        // Also passed to sortKeyfieldItems, which reads the main org key from it.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        //entityType 实体元数据
        if (keyfieldItems.isEmpty())
        {
            // Runs only when the plugin supplied no items. The runtime entity metadata is read by
            // the entity's number to find which fields may act as keys.
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity), MetaCategory.Entity);
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            // A field is kept if it has a database field name, is marked importable and is none of
            // the listed kinds, such as check boxes, pictures, attachments or bill status.
            List<EntityItem<?>> newItems = entityItems.stream().filter(item -> {
                boolean valid = item instanceof Field;
                if (valid)
                {
                    Field f = (Field) item;
                    valid = StringUtils.isNotBlank(f.getFieldName()) && f.getFeatures().isImportable() && !(f instanceof BillStatusField) && !(f instanceof CheckBoxField) && !(f instanceof RadioField) && !(f instanceof RadioGroupField) && !(f instanceof ModifierField) && !(f instanceof PictureField) && !(f instanceof UserAvatarField) && !(f instanceof IconField) && !(f instanceof AttachmentCountField) && !(f instanceof AttachmentField) && !(f instanceof PrintCountField);
                }
                return valid;
            }).collect(Collectors.toList());
            // Items follow the order of the entity's properties, and each one uses the property's
            // display name with the property name as its value.
            for (IDataEntityProperty p : entityType.getProperties())
            {
                if (this.isPropertyImport(newItems, p))
                {
                    keyfieldItems.add(new ComboItem(((DynamicProperty) p).getDisplayName(), p.getName()));
                }
            }
        }
        // "id" is always inserted first, whether the items came from the plugin or from metadata.
        keyfieldItems.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("内码", "ImportStartPlugin_8", "hrmp-hbp-formplugin", new Object[0])), "id"));
        if (!keyfieldItems.isEmpty())
        {
            sortKeyfieldItems(keyfieldItems, entityType);
            combo.setComboItems(keyfieldItems);
        }
        // keyfields may be set to null here when the plugin gave no default.
        this.getModel().setValue("importtype", importType);
        this.getModel().setValue("keyfields", keyfields);
    }

    /**
     * Moves the main org item to index 1 and the "billno" item right after it, keeping "id" at
     * index 0. For example, [id, name, billno, org] with main org "org" becomes [id, org, billno,
     * name]. If several items match, the last index found is used.
     */
    private void sortKeyfieldItems(List<ComboItem> keyfieldItems, MainEntityType entityType)
    {
        String orgKey = "";
        if (entityType != null)
        {
            if (entityType.getMainOrg() != null)
            {
                orgKey = entityType.getMainOrg();
            }
        }

        boolean hasOrg = false;
        int orgIndex = 0;
        boolean hasBillno = false;
        int billnoIndex = 0;

        for (int i = 0; i < keyfieldItems.size(); i++)
        {
            ComboItem comboItem = keyfieldItems.get(i);
            // The org test comes first, so an item that equals both the org key and "billno" is
            // treated as the org.
            if (StringUtils.isNotBlank(orgKey) && orgKey.equals(comboItem.getValue()))
            {
                orgIndex = i;
                hasOrg = true;
            }
            else if ("billno".equals(comboItem.getValue()))
            {
                billnoIndex = i;
                hasBillno = true;
            }
        }
        if (hasOrg)
        {
            // A copy is inserted at 1, so the old entry has moved one place later. In the example,
            // org at 3 is added at 1 and removed from 4, and billno moves from 2 to 3.
            keyfieldItems.add(1, keyfieldItems.get(orgIndex));
            keyfieldItems.remove(orgIndex + 1);
            // moving the org item forward shifts the items that were before it
            if (billnoIndex < orgIndex)
            {
                billnoIndex++;
            }
        }
        if (hasBillno)
        {
            // Same insert-then-remove step. In the example, billno at 3 is added at 2 and the old
            // copy is removed from 4.
            keyfieldItems.add(hasOrg ? 2 : 1, keyfieldItems.get(billnoIndex));
            keyfieldItems.remove(billnoIndex + 1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The combo is enabled only for non-"new" types. Switching to "new" also clears any chosen
        // key field, so importData never sends a stale one.
        if ("importtype".equalsIgnoreCase(propertyName)) {
            this.getView().setEnable(!"new".equalsIgnoreCase((String) e.getChangeSet()[0].getNewValue()), "keyfields");
            String importtype = (String) this.getModel().getValue(propertyName);
            if (StringUtils.equals("new", importtype)) {
                this.getModel().setValue("keyfields", null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                // The template form receives this page's bill form, bill type and import plugin,
                // so the template matches what upload() checks.
                FormShowParameter currShowParameter = getView().getFormShowParameter();
                String billFormId = (String) currShowParameter.getCustomParam("BillFormId");
                String importPlugin = getImportPlugin(currShowParameter);
                if (StringUtils.isBlank(billFormId)){
                    getView().showMessage(ResManager.loadKDString("不支持的类型", "ImportStartPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_downloadtemplate");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("BillFormId", billFormId);
                showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
                showParameter.setCustomParam("ImportPlugin", importPlugin);
                showParameter.setCustomParam("TemplateType", "IMPT");
                getView().showForm(showParameter);
                break;
            case "btnresetfile":
                // Clearing filepath makes importData reject OK until a new file is uploaded.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
            default:
                break;
        }
    }

    /**
     * Checks run in order, and only the first failure is shown: a file must be uploaded, then a
     * key field is needed unless the type is "new".
     */
    private void importData() {
        String url = (String) getModel().getValue("filepath");
        if (StringUtils.isBlank(url))
        {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "ImportStartPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
            return;
        }
        if (!"new".equals(this.getModel().getValue("importtype")) && StringUtils.isBlank(this.getModel().getValue("keyfields"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择匹配规则", "ImportStartPlugin_7", "hrmp-hbp-formplugin", new Object[0]));
            return;
        }
        importData(url);
    }

    private void importData(String url) {
        IFormView view = getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        String listName = (String) showParam.getCustomParam("ListName");
        String serviceAppId = view.getFormShowParameter().getServiceAppId();
        String checkRightAppId = (String) showParam.getCustomParam("CheckRightAppId");
        // The form config gives the entity type, and its save operation key is passed on as
        // OpSave.
        Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbss_initimporting");
        // InCurrentForm replaces this start page with the importing page.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        Map<String, Object> params = new HashMap();
        String importType = (String) this.getModel().getValue("importtype");
        params.put("Type", importType);
        // KeyFields is sent only for non-"new" imports, matching the check in importData().
        if (!"new".equals(importType)) {
            params.put("KeyFields", (String) this.getModel().getValue("keyfields"));
        }
        params.put("ServiceAppId", serviceAppId);
        params.put("CheckRightAppId", checkRightAppId);
        params.put("BillFormId", billFormId);
        params.put("ListName", listName);
        params.put("OpSave", ops.getSave());
        params.put("Url", url);
        params.put("ImportPlugin", getImportPlugin(showParam));
        params.put("OperateKey", showParam.getCustomParam("OperateKey"));

        // The batch number is keyed by session id plus bill form id, and the item id by session id
        // plus account id. Both are only read here from the "hbss" cache and passed on as they
        // are.
        String cacheKey = RequestContext.get().getGlobalSessionId() + billFormId;
        String itemIdcacheKey = RequestContext.get().getGlobalSessionId() + RequestContext.get().getAccountId();
        IHRAppCache appCache = HRAppCache.get("hbss");
        String bacthNo = appCache.get(cacheKey, String.class);
        String itemId = appCache.get(itemIdcacheKey, String.class);

        params.put("bacthNo", bacthNo);
        params.put("itemId", itemId);

        showParameter.setCustomParams(params);
        // Reusing the parent page id and close callback lets the importing page report back to the
        // page that opened this one.
        showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * An explicit ImportPlugin parameter wins. Otherwise the first entry in "plugins" whose
     * Enabled is Boolean.TRUE is used. With neither, the blank ImportPlugin value is returned, so
     * callers treat it as "no plugin".
     */
    private String getImportPlugin(FormShowParameter showParam) {
        String pluginName = (String) showParam.getCustomParam("ImportPlugin");
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List) showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> p : plugins) {
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String) p.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded URL is read; if there is none, the page stays unchanged.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            IFormView view = getView();
            String url = (String) urls[0];
            FileService service = FileServiceFactory.getAttachmentFileService();
            try (InputStream in = service.getInputStream(url)) {
                List<Integer> dataIndexes = new ArrayList<>();
                new ExcelReader().read(in, new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow row) {
                        // Row 0 is the template header. Its first cell, or the second if the first
                        // is empty, must read "<label> # <name>". Row 1 is never counted, and data
                        // rows start at row 2.
                        if (row.getRowNum() == 0) {
                            String billFormId = (String) view.getFormShowParameter().getCustomParam("BillFormId");
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
                            // A query entity's header must name its main entity; any other
                            // entity's header must name the bill form id. Both checks ignore case.
                            if (entityType instanceof QueryEntityType) {
                                QueryEntityType queryEntityType = (QueryEntityType) entityType;
                                String entityName = row.get(0);
                                if (StringUtils.isEmpty(entityName)) {
                                    entityName = row.get(1);
                                }
                                if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(queryEntityType.getMainEntityType().getName())) {
                                    throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板", "ImportStartPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                                }
                            } else {
                                String entityName = row.get(0);
                                if (StringUtils.isEmpty(entityName)) {
                                    entityName = row.get(1);
                                }
                                if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(billFormId)) {
                                    throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板", "ImportStartPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                                }
                            }
                        } else if (row.getRowNum() > 1 && !row.isEmpty())
                        {
                            dataIndexes.add(row.getRowNum());
                        }
                    }
                });
                int validRowCount = dataIndexes.size();
                // The file is accepted only when more than one non-empty data row was found;
                // otherwise a message is shown and the file path is left unchanged.
                if (validRowCount > 1) {
                    // Walks backwards and removes any index that directly follows the one before
                    // it, leaving the first row of each run. For example, [2,3,4,7,8] becomes
                    // [2,7].
                    for (int i = validRowCount - 1; i > 0; i--) {
                        if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
                            dataIndexes.remove(i);
                        }
                    }
                } else {
                    view.showMessage(ResManager.loadKDString("未解析到有效数据", "ImportStartPlugin_5", "hrmp-hbp-formplugin", new Object[0])
                            , ResManager.loadKDString("请录入数据后再试", "ImportStartPlugin_6", "hrmp-hbp-formplugin", new Object[0]), MessageTypes.Default);
                    return;
                }
            } catch (KDBizException e)
            {
                // A header mismatch shows its own localized message as a notification.
                view.showErrorNotification(e.getMessage());
                return;
            } catch (Throwable e)
            {
                // Any other failure, such as an unreadable file, is logged and reported as a
                // template format error with a pointer to the logs.
                log.error(e);
                view.showMessage(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板", "ImportStartPlugin_2", "hrmp-hbp-formplugin", new Object[0])
                        , e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("详情请查日志分析", "ImportStartPlugin_9", "hrmp-hbp-formplugin", new Object[0]), MessageTypes.Default);
                return;
            }
            // Success swaps the panels and keeps the full URL as filepath. The file name is the
            // text after the last '/'.
            view.setVisible(Boolean.TRUE, "filepanel");
            view.setVisible(Boolean.FALSE, "uploadpanel");
            IDataModel model = getModel();
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue("filepath", url);
        }
    }

}
