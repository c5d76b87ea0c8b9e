/*
 * Backs an edit form that publishes a query entity, picked in the mainentity field, as an API
 * whose fields can be renamed, enabled and marked as parameters. When a query entity is chosen or
 * a saved record is opened, the plugin reads the entity's metadata and builds four entries. These
 * are the entity lists entryentity and entryentity1 (main entity first, then its join entities),
 * the field grid entryfield holding one entity's select fields, and entryfield1 holding every
 * select field with its saved API settings. Edits in entryfield are copied into the matching
 * entryfield1 rows, and isparam edits also keep a JSON map in param up to date. The rows last
 * loaded into entryfield are stored as JSON under the page-cache key "cache", which the search box
 * filters.
 */
package kd.hr.hbss.formplugin.web.api;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for the mainentity F7 lookup, row clicks on the entity list and Enter in the search box.
 * Its handlers share state only through the form model and the page-cache entry "cache".
 */
public class HRAPIEditPlugin extends HRBaseDataCommonEdit implements BeforeF7SelectListener, RowClickEventListener, SearchEnterListener {

    /**
     * Reference field holding the chosen query entity; its "number" is the key passed to
     * EntityMetadataCache everywhere below.
     */
    private static final String FIELD_MAINENTITY = "mainentity";
    /**
     * Entity list: one row per entity in the query, clicked to choose which entity's fields
     * entryfield shows.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Editable field grid showing the select fields of one entity at a time.
     */
    private static final String ENTRY_FIELD = "entryfield";
    private static final String FIELDTYPE_DYNAMICOBJECT = "kd.bos.dataentity.entity.DynamicObject";
    /**
     * Second entity list, filled the same way as entryentity but through a TableValueSetter.
     */
    private static final String ENTRY_ENTITY1 = "entryentity1";
    /**
     * Full field list covering all entities; it is the source of saved settings when entryfield is
     * rebuilt after a row click.
     */
    private static final String ENTRY_FIELD1 = "entryfield1";


    /**
     * The entity list is cast to CardEntry here but to EntryGrid elsewhere, so the control must
     * support both uses.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit mainEntityEdit = (BasedataEdit) this.getView().getControl(FIELD_MAINENTITY);
        mainEntityEdit.addBeforeF7SelectListener(this);

        // 实体分录的行点击
        CardEntry entry = (CardEntry)getControl(ENTRY_ENTITY);
        entry.addRowClickListener(this);

        Search search = (Search) this.getView().getControl("searchap");
        // The search control is optional in the layout; when it is absent, search() is never
        // triggered.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * 保持关联实体不进行校验
     *
     * @return
     */
    protected List<String> getUnCheckField() {
        // Extends the parent's list of fields skipped during validation with the entryfield key.
        List<String> uncheckFieldList = super.getUnCheckField();
        uncheckFieldList.add(ENTRY_FIELD);
        return uncheckFieldList;
    }

    /**
     * Only when an existing record is opened (pkId set) does this rebuild the field entries from
     * metadata and lock the form in view mode; a new record keeps the save button visible.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
        if(baseShowParameter.getPkId() != null){
            // 设置字段
            DynamicObject mainEntityDy = (DynamicObject) this.getModel().getValue(FIELD_MAINENTITY);
            String mainEntity = mainEntityDy.getString("number");
            // The cast to QueryEntityType relies on the chosen entity being a query model, which
            // the F7 filter in setMainEntityQFilter limits the choice to.
            QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntity);
            EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
            // Selecting row 0 matches the field grid below, which setFieldEntry fills with
            // main-entity fields only, and the main entity is always the first entity row.
            grid.selectRows(0);

            String mainEntityName = queryEntityTpe.getMainEntityType().getName();
            // The pkId is turned into a Long through its string form; the returned collection
            // supplies saved API settings that setFieldEntry looks up by queryfield11.
            DynamicObjectCollection fieldCols = MsgCenterServiceHelper.getAPIFieldsByEntityName(Long.valueOf(baseShowParameter.getPkId().toString()), mainEntityName,mainEntity);
            this.setFieldEntry(queryEntityTpe,fieldCols);
            this.setEntityEntry1(queryEntityTpe);
            this.setFieldEntry1(queryEntityTpe,mainEntity);
            // Saved records open read-only with save hidden; the modify operation in
            // afterDoOperation switches them back to edit.
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(false,"bar_save");
        }else{
            this.getView().setVisible(true,"bar_save");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Marks the model unchanged so the rows written while binding are not treated as user
        // edits.
        this.getModel().setDataChanged(false);
        // The status is set again after binding, so an existing record stays in view mode once
        // binding finishes.
        if (((BaseShowParameter)this.getView().getFormShowParameter()).getPkId() != null) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 删除关联实体行数据
        int fieldRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (fieldRowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY, this.getIntArray(fieldRowCount));
        }

        this.getModel().setValue("puber", RequestContext.get().getUserId());

        // 隐藏字段
        this.getView().setVisible(false,"flexpanelap1");
        this.getView().setVisible(false,"splitcontainerap");
        this.getView().setVisible(false,"bar_modify");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the mainentity lookup is filtered; other F7 fields keep their default lists.
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, FIELD_MAINENTITY)) {
            this.setMainEntityQFilter(evt);
        }
    }

    /**
     * 设置查询方案的过滤条件
     *
     * @param evt
     */
    private void setMainEntityQFilter(BeforeF7SelectEvent evt) {
        // 单据查询方案
        QFilter qFilter = new QFilter("modeltype", "=", "QueryListModel");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing mainentity clears both the entity list and the field grid before anything is
        // rebuilt, so rows from the previous entity never stay behind.
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals(FIELD_MAINENTITY, fieldKey)) {
            int entityRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            if (entityRowCount > 0) {
                this.getModel().deleteEntryRows(ENTRY_ENTITY, this.getIntArray(entityRowCount));
            }
            int fieldRowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
            if (fieldRowCount > 0) {
                this.getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(fieldRowCount));
            }
            // Only the first change in the change set is read, which is the new mainentity value.
            ChangeData[] changeDataArr = (ChangeData[])e.getChangeSet();
            DynamicObject newMainEntityDy = (DynamicObject)changeDataArr[0].getNewValue();
            // A cleared main entity hides the panels again and skips every rebuild.
            if (newMainEntityDy != null) {

                this.getView().setVisible(true,"flexpanelap1");
                this.getView().setVisible(true,"splitcontainerap");

                String mainEntity = newMainEntityDy.getString("number");
                QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntity);

                boolean isNull =  this.setEntityEntry(queryEntityTpe);
                EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);

                // Row 0 is the main entity, matching the main-entity-only rows that setFieldEntry
                // writes below.
                grid.selectRows(0);


                // The saved API fields are looked up by the current record's primary key, read
                // through its string form.
                Long  id = Long.valueOf(this.getModel().getDataEntity().getPkValue().toString());

                String mainEntityName = queryEntityTpe.getMainEntityType().getName();
                DynamicObjectCollection fieldCols = MsgCenterServiceHelper.getAPIFieldsByEntityName(id, mainEntityName, mainEntity);

                // setEntityEntry returns true in every path, so the field grid is filled whenever
                // a main entity is chosen.
                if(isNull){
                    this.setFieldEntry(queryEntityTpe,fieldCols);
                }

                // entryentity1 and entryfield1 are rebuilt last, so entryfield1 holds the full
                // field list that later row clicks read.
                this.setEntityEntry1(queryEntityTpe);
                this.setFieldEntry1(queryEntityTpe,mainEntity);
            }else{

                this.getView().setVisible(false,"flexpanelap1");
                this.getView().setVisible(false,"splitcontainerap");
            }
            // Any earlier parameter selections referred to the old entity's fields, so param is
            // emptied on every mainentity change.
            this.getModel().setValue("param","");

        } else if (StringUtils.equalsIgnoreCase(fieldKey, "bizapp")) {
            // Choosing an app fills bizcloud with the id of that app's cloud; clearing the app
            // clears bizcloud.
            DynamicObject appDynamicObject = (DynamicObject) this.getModel().getValue("bizapp");
            if (appDynamicObject != null) {
                DynamicObject cloudDynamicObject = BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
                this.getModel().setValue("bizcloud", cloudDynamicObject.get("id"));
            }else {
                this.getModel().setValue("bizcloud", null);
            }

        }else if (HRStringUtils.equals("apifieldkey", fieldKey)) {
            setFields1(e,fieldKey);
        }else if(HRStringUtils.equals("apifieldname", fieldKey)){
            setFields1(e,fieldKey);
        }else if(HRStringUtils.equals("enablefield", fieldKey)){
            setFields1(e,fieldKey);
        }else if (HRStringUtils.equals("isparam", fieldKey)){
            setFields1(e,fieldKey);
            // isparam additionally adds or removes the field from the JSON parameter map kept in
            // param.
            setParamValue(e);
        }
    }

    /**
     * Keeps param as a JSON object that maps a row's queryfield alias to its queryfieldname, or as
     * an empty string when no field is marked. Example: with param blank, ticking isparam on a row
     * with queryfield "dept" and name "Dept" stores {"dept":"Dept"}. Unticking that row removes
     * the key, the map becomes empty, and param goes back to "".
     */
    private void setParamValue(PropertyChangedArgs e) {
        ChangeData[] changeDataArr = (ChangeData[])e.getChangeSet();
        // The new isparam value is read as a Boolean and unboxed in the tests below.
        Boolean isParam = (Boolean)changeDataArr[0].getNewValue();

        // The changed grid row itself is the data entity of the change, and it supplies both the
        // map key and the map value.
        DynamicObject newFieldDy = (DynamicObject)changeDataArr[0].getDataEntity();
        String apifieldkey = newFieldDy.getString("queryfield");
        String queryfieldname = newFieldDy.getString("queryfieldname");

        String param = (String) this.getModel().getValue("param");
        if (StringUtils.isBlank(param)) {
            // With no existing param, unticking has nothing to remove, so only a tick writes a new
            // map.
            if(isParam){
                HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(5);
                map.put(apifieldkey, queryfieldname);
                String newParam = SerializationUtils.toJsonString(map);
                this.getModel().setValue("param", newParam);
            }
        } else {
            // An existing param is parsed back into a map, changed, and written again, so earlier
            // selections are kept.
            HashMap<String, Object> map = (HashMap<String, Object>)SerializationUtils.fromJsonString(param, HashMap.class);
            if(isParam){
                map.put(apifieldkey, queryfieldname);
            }else{
                map.remove(apifieldkey);
            }
            // An empty map is stored as "" rather than "{}", so the blank check above still
            // applies the next time.
            if(map.size()==0){
                this.getModel().setValue("param", "");
            }else{
                String newParam = SerializationUtils.toJsonString(map);
                this.getModel().setValue("param", newParam);
            }
        }
    }

    /**
     * Copies one edited column from a field-grid row into entryfield1 by appending "1" to the key,
     * for example apifieldkey into apifieldkey1. A row matches only when its queryfield11 (the
     * full alias) and queryfieldentity1 equal the edited row's queryfield and queryfieldentity.
     * Every matching row is updated, and an empty entryfield1 returns without refreshing the view.
     */
    private void setFields1(PropertyChangedArgs e,String fieldKey) {
        ChangeData[] changeDataArr = (ChangeData[])e.getChangeSet();
        DynamicObject newFieldDy = (DynamicObject)changeDataArr[0].getDataEntity();

        DynamicObjectCollection listDys = this.getModel().getEntryEntity(ENTRY_FIELD1);
        if (listDys != null && listDys.size()!=0) {
            for(DynamicObject dyObject : listDys){
                // queryfield11 holds the full alias, including any join prefix, which is the same
                // form as the field grid's queryfield.
                boolean queryfield = StringUtils.equals(dyObject.getString("queryfield11"), newFieldDy.getString("queryfield"));
                boolean queryfieldentity = StringUtils.equals(dyObject.getString("queryfieldentity1"), newFieldDy.getString("queryfieldentity"));
                if(queryfield && queryfieldentity){
                    dyObject.set(fieldKey + "1", newFieldDy.getString(fieldKey));
                }
            }
        }else{
            return;
        }
        // The values are set on the row objects directly, so the entry is refreshed to show them.
        this.getView().updateView(ENTRY_FIELD1);
    }


    /**
     * After a successful save the form stays read-only with modify offered. After a successful
     * modify it becomes editable with only save visible, and entryentity1 and entryfield1 are
     * rebuilt so they carry the current saved API settings.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if (StringUtils.equals("save", afterDoOperationEventArgs.getOperateKey())) {
            if (opResult != null && opResult.isSuccess()) {
                this.getView().setVisible(true, "bar_modify");
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }else if (StringUtils.equals("modify", afterDoOperationEventArgs.getOperateKey())) {
            if (opResult != null && opResult.isSuccess()) {
                this.getView().setVisible(true, "bar_save");
                this.getView().setVisible(false, "bar_saveandnew");
                this.getView().setVisible(false, "bar_modify");
                EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
                // Row 0 is reselected to stay in step with the main-entity rows shown in the field
                // grid.
                grid.selectRows(0);
                // Reads the mainentity number again and resolves its query entity type, as
                // beforeBindData does.
                String queryEntityTpeStr = ((DynamicObject)this.getModel().getValue("mainentity")).getString("number");
                QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityTpeStr);
                this.setEntityEntry1(queryEntityTpe);
                this.setFieldEntry1(queryEntityTpe,queryEntityTpeStr);
                this.getView().setStatus(OperationStatus.EDIT);
            }
        }else if(StringUtils.equals("close", afterDoOperationEventArgs.getOperateKey())){
            // On close, the data entity state is set not to track removed items.
            this.getModel().getDataEntity().getDataEntityState().setRemovedItems(false);
        }
    }

    /**
     * Maps each reference field of the query entity, and each nested path inside it, to its base
     * entity id. Non-reference properties contribute nothing, so setFieldEntry1 gets a value only
     * for reference aliases.
     */
    private Map<String, String> getAllFieldEntity(QueryEntityType queryEntityTpe) {
        Map<String, IDataEntityProperty> allFields = queryEntityTpe.getAllFields();
        Map<String, String> map = new HashMap(allFields.size());
        // Each top-level field starts the recursion with its own key as the path prefix.
        allFields.forEach((fieldKey, dataEntityProperty) -> this.setAllFieldEntity(map, fieldKey, dataEntityProperty));
        return map;
    }

    private void setAllFieldEntity(Map<String, String> map, String fieldKey, IDataEntityProperty dataEntityProperty) {
        String baseEntityName;
        // A reference field adds its own entry, for example "dept" mapped to its base entity id.
        // It then recurses into every property of its complex type with the path
        // "dept.<property>", so nested references such as "dept.parent" are added as well.
        if (dataEntityProperty instanceof BasedataProp) {
            baseEntityName = ((BasedataProp)dataEntityProperty).getBaseEntityId();
            map.put(fieldKey, baseEntityName);

            IDataEntityType dataEntityType = ((BasedataProp)dataEntityProperty).getComplexType();
            DataEntityPropertyCollection propertyColl = dataEntityType.getProperties();

            Iterator propertyIterator = propertyColl.iterator();
            while(propertyIterator.hasNext()) {
                IDataEntityProperty property = (IDataEntityProperty)propertyIterator.next();
                String propertyName = property.getName();
                this.setAllFieldEntity(map, fieldKey + "." + propertyName, property);
            }
        }
    }

    /**
     * Maps field paths to property type class names. For a reference field the map holds typed
     * entries for its sub-properties, such as "dept.id", but no entry for "dept" itself.
     */
    private Map<String, String> getAllFieldType(QueryEntityType queryEntityTpe) {
        Map<String, IDataEntityProperty> allFields = queryEntityTpe.getAllFields();
        Map<String, String> map = new HashMap(allFields.size());
        allFields.forEach((fieldKey, dataEntityProperty) -> this.setAllFieldType(map, fieldKey, dataEntityProperty));
        return map;
    }

    /**
     * Non-reference fields are stored under their own key. Reference fields are expanded one level
     * per recursion, skipping entry properties and the property named multilanguagetext.
     */
    private void setAllFieldType(Map<String, String> map, String fieldKey, IDataEntityProperty dataEntityProperty) {
        String fieldType;
        if (dataEntityProperty instanceof BasedataProp) {
            IDataEntityType dataEntityType = ((BasedataProp)dataEntityProperty).getComplexType();
            DataEntityPropertyCollection propertyColl = dataEntityType.getProperties();

            Iterator propertyIterator = propertyColl.iterator();
            while(propertyIterator.hasNext()) {

                IDataEntityProperty property = (IDataEntityProperty)propertyIterator.next();

                if (property instanceof EntryProp || property.getName().equals("multilanguagetext")) {
                    continue;
                }

                // Nested references are expanded again, so only leaf properties are stored, under
                // dotted paths such as "dept.parent.id".
                if (property instanceof BasedataProp) {
                    String propertyName = property.getName();
                    this.setAllFieldType(map, fieldKey + "." + propertyName, property);
                }else {
                    fieldType = property.getPropertyType().getName();
                    String propertyName = property.getName();
                    map.put(fieldKey + "." + propertyName, fieldType);
                }
            }
        } else {
             fieldType = dataEntityProperty.getPropertyType().getName();
            map.put(fieldKey, fieldType);
        }
    }

    /**
     * Rebuilds entryentity with the main entity at row 0 followed by every join entity type,
     * clearing old rows first. Each row stores the entity type's name in entitykey and its display
     * name in entity. It returns true in every path.
     */
    private boolean setEntityEntry(QueryEntityType queryEntityTpe) {
        List<MainEntityType> joinEntityList = new ArrayList();
        MainEntityType mainEntityType = queryEntityTpe.getMainEntityType();
        joinEntityList.add(mainEntityType);
        joinEntityList.addAll(queryEntityTpe.getAllJoinEntityType());
        IDataModel model = this.getModel();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY, this.getIntArray(rowCount));
        }

        // The rows are created first and then filled by index, so row i corresponds to element i
        // of joinEntityList.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, joinEntityList.size());
        for(int i = 0; i < joinEntityList.size(); ++i) {

            // A new instance is created only to read its data entity type's name and display name.
            DynamicObject dy = (DynamicObject)((MainEntityType)joinEntityList.get(i)).createInstance();
            String entityKey = dy.getDataEntityType().getName();
            model.setValue("entitykey", entityKey, i);
            LocaleString entity = dy.getDataEntityType().getDisplayName();
            model.setValue("entity", entity, i);
        }

        return true;
    }

    /**
     * Rebuilds the field grid with the select fields that belong to the main entity only. Each row
     * starts with the alias and display name as API key and name, enabled "1" and isparam "0".
     * These defaults are replaced when fieldCols has a row whose queryfield11 equals the alias.
     * The rows written are also cached as JSON under "cache" for search().
     */
    private void setFieldEntry(QueryEntityType queryEntityTpe, DynamicObjectCollection fieldCols) {
        Map<String, String> allFieldType = this.getAllFieldType(queryEntityTpe);
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int rowCount = getModel().getEntryRowCount(ENTRY_FIELD);
        if (rowCount > 0) {
            getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(rowCount));
        }
        // Batch rows are written between beginInit and endInit, and the view is refreshed
        // afterwards.
        model.beginInit();
        // The column order set by these addField calls must match the value order in each addRow
        // below.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("queryfield", new Object[0]);
        vs.addField("queryfieldname", new Object[0]);
        vs.addField("queryfieldentity", new Object[0]);
        vs.addField("apifieldkey", new Object[0]);
        vs.addField("apifieldname", new Object[0]);
        vs.addField("apifieldtype", new Object[0]);
        vs.addField("enablefield", new Object[0]);
        vs.addField("isparam", new Object[0]);

        List<Map<String,String>> list = new ArrayList(queryFieldList.size());
        List<String> joinEntityList = this.getJoinEntityList(queryEntityTpe);
        String mainEntity = queryEntityTpe.getMainEntityType().getName();
        for (QuerySelectField queryField : queryFieldList) {
            String alias = queryField.getAlias();
            String secondAlias = alias;
            String displayName = queryField.getDisplayName();
            String secondDisplayName = queryField.getDisplayName();
            String fieldType = (String)allFieldType.get(alias);
            String enablefield = "1";
            String isparam = "0";
            // A reference alias has no entry of its own in the type map, only sub-paths. So an
            // empty type together with a "<alias>.id" entry marks the field as a reference, and it
            // gets the DynamicObject class name as its type.
            if (HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias + ".id") != null) {
                fieldType = "kd.bos.dataentity.entity.DynamicObject";
            }

            // A field belongs to the first join entity whose name prefixes its alias; a field with
            // no matching prefix belongs to the main entity.
            String queryFieldEntity = getFieldEntity(alias, joinEntityList);
            if (HRStringUtils.isEmpty(queryFieldEntity)) {
                queryFieldEntity = mainEntity;
            }
            // The comparison ignores case, and fields of join entities are left out here; they
            // appear only after a row click.
            boolean equalsEntity = StringUtils.equalsIgnoreCase(mainEntity, queryFieldEntity);
            if(equalsEntity){
                DynamicObject dy = queryFiledByEntity(fieldCols, alias);
                if(dy != null){
                    secondAlias = dy.getString("apifieldkey1");
                    secondDisplayName = dy.getString("apifieldname1");
                    enablefield = dy.getString("enablefield1");
                    isparam = dy.getString("isparam1");
                }
                vs.addRow(new Object[]{alias, displayName, queryFieldEntity, secondAlias, secondDisplayName, fieldType, enablefield,isparam});

                // The cache map repeats the row under the grid's column keys, so search() can
                // rebuild identical rows.
                Map<String, String> map = new HashMap(vs.getFields().size());
                map.put("queryfield",alias);
                map.put("queryfieldname",displayName);
                map.put("queryfieldentity",queryFieldEntity);
                map.put("apifieldkey",secondAlias);
                map.put("apifieldname",secondDisplayName);
                map.put("apifieldtype",fieldType);
                map.put("enablefield",enablefield);
                map.put("isparam",isparam);
                list.add(map);
            }
        }
        // Replacing "cache" means search() afterwards filters only the rows shown now.
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        pageCache.put("cache", SerializationUtils.toJsonString(list));
        model.batchCreateNewEntryRow(ENTRY_FIELD, vs);
        model.endInit();
        this.getView().updateView(ENTRY_FIELD);
    }

    /**
     * Returns the first row whose queryfield11 equals the alias, or null when the collection is
     * null or no row matches, in which case the caller keeps its defaults.
     */
    private DynamicObject queryFiledByEntity(DynamicObjectCollection fieldCols, String alias) {
        DynamicObject dy = null;
        if(fieldCols != null) {
            Iterator fieldIterator = fieldCols.iterator();

            while(fieldIterator.hasNext()) {
                DynamicObject fieldDy = (DynamicObject) fieldIterator.next();
                if (StringUtils.equals(alias, fieldDy.getString("queryfield11"))) {
                    dy = fieldDy;
                    break;
                }
            }
        }
        return dy;
    }
    /**
     * Uses the same lookup as queryFiledByEntity, on the entryfield1 rows passed in by
     * entryRowClick.
     */
    private DynamicObject queryFiledByEntity1(DynamicObjectCollection fieldCols, String alias) {
        DynamicObject dy = null;
        if(fieldCols != null) {
            Iterator fieldIterator = fieldCols.iterator();
            while(fieldIterator.hasNext()) {
                DynamicObject fieldDy = (DynamicObject) fieldIterator.next();
                if (StringUtils.equals(alias, fieldDy.getString("queryfield11"))) {
                    dy = fieldDy;
                    break;
                }
            }
        }
        return dy;
    }

    /**
     * Lists the join entity names in the order the query declares them; getFieldEntity relies on
     * that order.
     */
    private List<String> getJoinEntityList(QueryEntityType queryEntityTpe) {
        List<JoinEntity> joinEntityList = queryEntityTpe.getJoinEntitys();
        List<String> entityList = new ArrayList(joinEntityList.size());
        Iterator joinEntityIterator = joinEntityList.iterator();

        while(joinEntityIterator.hasNext()) {
            JoinEntity joinEntity = (JoinEntity)joinEntityIterator.next();
            entityList.add(joinEntity.getEntityName());
        }

        return entityList;
    }

    /**
     * Returns the first join entity name that the field alias starts with, or "" when none does.
     * The check is a plain prefix test, so the first match in join order wins: for names "ab" and
     * "abc", the alias "abc.x" resolves to "ab".
     */
    private String getFieldEntity(String queryField, List<String> joinEntityList) {
        String entity = "";
        Iterator joinEntityIterator = joinEntityList.iterator();

        while(joinEntityIterator.hasNext()) {
            String joinEntity = (String)joinEntityIterator.next();
            if (queryField.startsWith(joinEntity)) {
                entity = joinEntity;
                break;
            }
        }

        return entity;
    }

    /**
     * Builds the indexes 0 to rowCount-1 used to delete all rows of an entry; for example, 3 gives
     * {0,1,2}. The callers check for a positive count before calling it.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];

        for(int i = 0; i < intArray.length; ++i) {
            intArray[i] = i;
        }

        return intArray;
    }


    /**
     * 关联实体行的单击
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        // entitykey holds the entity type name written by setEntityEntry, which is the same form
        // getFieldEntity and the main entity name produce.
        DynamicObject entity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        String entitykey = entity.getString("entitykey");
        String queryEntityTpeStr = ((DynamicObject)this.getModel().getValue("mainentity")).getString("number");
        QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityTpeStr);
        DynamicObjectCollection fieldCols = this.getModel().getEntryEntity(ENTRY_FIELD1);
        this.setFieldEntry(queryEntityTpe, entitykey, fieldCols);
    }


    /**
     * 设置字段
     * @param queryEntityTpe
     * @param entityName
     * @param fieldCols
     */
    private void setFieldEntry(QueryEntityType queryEntityTpe, String entityName, DynamicObjectCollection fieldCols) {
        if(queryEntityTpe == null) {
            return;
        }
        Map<String, String> allFieldType = this.getAllFieldType(queryEntityTpe);
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        int rowCount = getModel().getEntryRowCount(ENTRY_FIELD);

        if (rowCount > 0) {
            getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(rowCount));
        }

        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("queryfield", new Object[0]);
        vs.addField("queryfieldname", new Object[0]);
        vs.addField("queryfieldentity", new Object[0]);
        vs.addField("apifieldkey", new Object[0]);
        vs.addField("apifieldname", new Object[0]);
        vs.addField("apifieldtype", new Object[0]);
        vs.addField("enablefield", new Object[0]);
        vs.addField("isparam", new Object[0]);
        List<String> joinEntityList = this.getJoinEntityList(queryEntityTpe);
        String mainEntity = queryEntityTpe.getMainEntityType().getName();

        List<Map<String,String>> list = new ArrayList(queryFieldList.size());
        for (QuerySelectField queryField : queryFieldList) {
            String alias = queryField.getAlias();
            String secondAlias = alias;
            String displayName = queryField.getDisplayName();
            String secondDisplayName = queryField.getDisplayName();
            String fieldType = (String)allFieldType.get(alias);
            String enablefield = "1";
            String isparam = "0";
            if (HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias + ".id") != null) {
                fieldType = "kd.bos.dataentity.entity.DynamicObject";
            }

            String queryFieldEntity = this.getFieldEntity(alias, joinEntityList);
            if (HRStringUtils.isEmpty(queryFieldEntity)) {
                queryFieldEntity = mainEntity;
            }
            // For the main entity's row, entityName equals the main entity name, which is the
            // default for fields without a join prefix, so those fields match.
            boolean equalsEntity = StringUtils.equalsIgnoreCase(entityName, queryFieldEntity);
            if(equalsEntity){
                DynamicObject dy = queryFiledByEntity1(fieldCols, alias);
                if(dy != null){
                    secondAlias = dy.getString("apifieldkey1");
                    secondDisplayName = dy.getString("apifieldname1");
                    enablefield = dy.getString("enablefield1");
                    isparam = dy.getString("isparam1");
                }
                vs.addRow(new Object[]{alias, displayName, queryFieldEntity, secondAlias, secondDisplayName, fieldType, enablefield,isparam});

                Map<String, String> map = new HashMap(vs.getFields().size());
                map.put("queryfield",alias);
                map.put("queryfieldname",displayName);
                map.put("queryfieldentity",queryFieldEntity);
                map.put("apifieldkey",secondAlias);
                map.put("apifieldname",secondDisplayName);
                map.put("apifieldtype",fieldType);
                map.put("enablefield",enablefield);
                map.put("isparam",isparam);
                list.add(map);
            }
        }
        // The cache is replaced with the rows of the chosen entity, so search() filters only that
        // entity's fields.
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        pageCache.put("cache", SerializationUtils.toJsonString(list));
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_FIELD, vs);
        model.endInit();
        this.getView().updateView(ENTRY_FIELD);
    }

    /**
     * 查询
     * @param evt
     */

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt .getText();

        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        String cacheJson = pageCache.get("cache");
        if (!StringUtils.isEmpty(cacheJson)) {
            // The cached JSON is read back as a list of string maps, one per row, keyed like the
            // grid's columns.
            List<Map<String, String>> cachedRows = (List<Map<String, String>>) SerializationUtils.fromJsonString(cacheJson, List.class);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            int rowCount = getModel().getEntryRowCount(ENTRY_FIELD);
            if (rowCount > 0) {
                getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(rowCount));
            }

            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("queryfield",new Object[0]);
            vs.addField("queryfieldname", new Object[0]);
            vs.addField("queryfieldentity", new Object[0]);
            vs.addField("apifieldkey", new Object[0]);
            vs.addField("apifieldname", new Object[0]);
            vs.addField("apifieldtype", new Object[0]);
            vs.addField("enablefield", new Object[0]);
            vs.addField("isparam", new Object[0]);

            // Cached rows are written back in their cached order, with the same column order as
            // setFieldEntry.
            for (Map<String, String> map : cachedRows) {
                String queryfield = map.get("queryfield");
                String queryfieldname = map.get("queryfieldname");
                String queryfieldentity = map.get("queryfieldentity");
                String apifieldkey = map.get("apifieldkey");
                String apifieldname = map.get("apifieldname");
                String apifieldtype = map.get("apifieldtype");
                String enablefield = map.get("enablefield");
                String isparam = map.get("isparam");

                if (StringUtils.isEmpty(searchText)) {
                    vs.addRow(new Object[]{queryfield, queryfieldname, queryfieldentity, apifieldkey, apifieldname, apifieldtype, enablefield, isparam});
                } else if (queryfield.contains(searchText) || queryfieldname.contains(searchText) || queryfieldentity.contains(searchText)) {
                    vs.addRow(new Object[]{queryfield, queryfieldname, queryfieldentity, apifieldkey, apifieldname, apifieldtype, enablefield, isparam});
                }
            }

            model.beginInit();
            model.batchCreateNewEntryRow(ENTRY_FIELD, vs);
            model.endInit();
            this.getView().updateView(ENTRY_FIELD);
        }
    }

    /**
     * Fills entryentity1 the same way setEntityEntry fills entryentity: the main entity first,
     * then every join entity type, with each type's name and display name.
     */
    private void setEntityEntry1(QueryEntityType queryEntityTpe) {
        List<MainEntityType> joinEntityList = new ArrayList();
        MainEntityType mainEntityType = queryEntityTpe.getMainEntityType();
        joinEntityList.add(mainEntityType);
        joinEntityList.addAll(queryEntityTpe.getAllJoinEntityType());

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY1);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY1, this.getIntArray(rowCount));
        }

        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("entitykey1", new Object[0]);
        vs.addField("entity1", new Object[0]);

        Iterator joinEntityIterator = joinEntityList.iterator();

        while(joinEntityIterator.hasNext()) {
            MainEntityType joinEntity = (MainEntityType)joinEntityIterator.next();
            DynamicObject dy = (DynamicObject)joinEntity.createInstance();
            String entityKey = dy.getDataEntityType().getName();
            LocaleString entity = dy.getDataEntityType().getDisplayName();
            vs.addRow(new Object[]{entityKey, entity});
        }
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY1, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY1);
    }

    /**
     * Rebuilds entryfield1 with every select field of the query, whatever its entity, combined
     * with the API settings saved for this record. queryfield1 holds the alias without its join
     * prefix, and queryfield11 holds the full alias, which is the key that setFields1 and the
     * lookups match on. Each row also records the reference's base entity and, in fieldmainentity,
     * the query entity number.
     */
    private void setFieldEntry1(QueryEntityType queryEntityTpe,String queryEntityTpeStr) {
        Map<String, String> allFieldType = this.getAllFieldType(queryEntityTpe);
        //获取所有字段的实体
        Map<String, String> allEntity = this.getAllFieldEntity(queryEntityTpe);
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int rowCount = getModel().getEntryRowCount(ENTRY_FIELD1);
        if (rowCount > 0) {
            getModel().deleteEntryRows(ENTRY_FIELD1, this.getIntArray(rowCount));
        }
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("queryfield1", new Object[0]);
        vs.addField("queryfield11", new Object[0]);
        vs.addField("queryfieldname1", new Object[0]);
        vs.addField("queryfieldentity1", new Object[0]);
        vs.addField("apifieldkey1", new Object[0]);
        vs.addField("apifieldname1", new Object[0]);
        vs.addField("apifieldtype1", new Object[0]);
        vs.addField("enablefield1", new Object[0]);
        vs.addField("baseentityname", new Object[0]);
        vs.addField("isparam1", new Object[0]);
        vs.addField("fieldmainentity", new Object[0]);

        List<String> joinEntityList = this.getJoinEntityList(queryEntityTpe);
        String mainEntity = queryEntityTpe.getMainEntityType().getName();

        //根据单据Id查询Api字段
        Long id = Long.valueOf(this.getModel().getDataEntity().getPkValue().toString());
        // The saved settings are fetched by the current record's primary key and the query entity
        // number.
        DynamicObjectCollection fieldCols = MsgCenterServiceHelper.getAPIFieldsById(id, queryEntityTpeStr);
        for (QuerySelectField queryField : queryFieldList) {
            String alias = queryField.getAlias();
            String newAlias = alias;
            String secondAlias = alias;
            String displayName = queryField.getDisplayName();
            String secondDisplayName = queryField.getDisplayName();
            String displayNameSub = displayName;
            String fieldType = (String)allFieldType.get(alias);
            String enablefield = "1";
            String baseEntityName = "";
            String isparam = "0";
            if (HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias + ".id") != null) {
                fieldType = "kd.bos.dataentity.entity.DynamicObject";
                // Only reference fields get a base entity name, taken from the map built by
                // getAllFieldEntity; for other fields it stays "".
                baseEntityName = allEntity.get(alias);
            }

            String queryFieldEntity = this.getFieldEntity(alias, joinEntityList);

            if (HRStringUtils.isEmpty(queryFieldEntity)) {
                queryFieldEntity = mainEntity;
            } else {
                // 去掉关联实体前缀
                int indexOf = alias.indexOf(".");
                String entityPrefix = alias.substring(0, indexOf);
                newAlias = alias.substring(entityPrefix.length() + 1, alias.length());
                secondAlias = newAlias;
                indexOf = displayName.indexOf(".");
                String displayPrefix = displayName.substring(0, indexOf);
                displayNameSub = displayName.substring(displayPrefix.length() + 1, displayName.length());

                indexOf = secondDisplayName.indexOf(".");
                String secondDisplayPrefix = secondDisplayName.substring(0, indexOf);
                secondDisplayName = secondDisplayName.substring(secondDisplayPrefix.length() + 1, secondDisplayName.length());
            }

            // Saved settings are matched on the full alias and replace the stripped defaults, so a
            // saved API key is used as stored.
            DynamicObject dy = queryFiledByEntity(fieldCols, alias);
            if(dy != null){
                secondAlias = dy.getString("apifieldkey1");
                secondDisplayName = dy.getString("apifieldname1");
                enablefield = dy.getString("enablefield1");
                isparam = dy.getString("isparam1");
            }
            // The values follow the addField order above; fieldmainentity receives the query
            // entity number passed in.
            vs.addRow(new Object[]{newAlias,alias , displayNameSub,queryFieldEntity, secondAlias, secondDisplayName, fieldType, enablefield, baseEntityName,isparam,queryEntityTpeStr});
        }
        // The batch is written in init mode and the entry refreshed once all rows are built.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_FIELD1, vs);
        model.endInit();
        this.getView().updateView(ENTRY_FIELD1);
    }

}
