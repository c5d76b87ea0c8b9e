/*
 * Drives the supplier edit form, whose contact grid "entryentity" holds each contact's name,
 * mobile, email and system-contact flag. Contact mobile and email values are checked as they
 * change and again before save or submit, where any failure cancels the operation. The grid is
 * pushed toward one flagged system contact. A service status is derived from the blacklist flag
 * and the editable "startdate"/"enddate" pair, which is copied to and from
 * "sereffectdate"/"serlosedate". After a successful submit, or when the record's status is
 * non-empty and not "A", the "advcontoolbarap" toolbar is hidden and the attachment panel is
 * disabled.
 */
package kd.hr.hbss.formplugin.web;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

public class SupplierEdit extends HRDataBaseEdit {

    // 是否系统联系人的字段
    private static final String FIELD_ISSYSCONTACT = "issyscontact";
    // 手机字段
    private static final String FIELD_MOBILE = "mobile";
    // 邮箱字段
    private static final String FIELD_EMAIL = "email";
    // 不良事件字段
    private static final String FIELD_BLACKLISTEVENT = "blacklistevent";
    // 黑名单标记字段
    private static final String FIELD_ISBLACKLIST = "isblacklist";
    // 服务生效日期字段
    private static final String FIELD_SEREFFECTDATE = "sereffectdate";
    // 服务失效日期字段
    private static final String FIELD_SERLOSEDATE = "serlosedate";
    // 服务状态字段
    private static final String FIELD_SERVICESTATUS = "servicestatus";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens for item clicks on "advcontoolbarap", the same toolbar that this plugin hides in
        // view mode and after submit.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IFormView view = this.getView();
        // These cases run after the row has been added or removed, so setIsSysContact sees the new
        // row count; for example, deleting down to one row flags that remaining row.
        switch (operateKey) {
        case "newentry":
            this.setIsSysContact();
            break;
        case "deleteentry":
            setIsSysContact();
            break;
        case "submit":
            // Only a non-null, successful result locks the form; a failed submit leaves the
            // toolbar and attachments usable.
            if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                view.setVisible(Boolean.FALSE, "advcontoolbarap");
                view.setEnable(Boolean.FALSE, "attachmentpanelap");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作标识
        FormOperate operate = (FormOperate)args.getSource();
        // 获取业务模型
        IDataModel model = this.getModel();
        // setHideField runs even when checkField has cancelled the operation, so the dates are
        // copied on every save or submit attempt.
        if (StringUtils.equals(operate.getOperateKey(), "save")
            || StringUtils.equals(operate.getOperateKey(), "submit")) {
            this.checkField(args);
            this.setHideField();
        }
        if ("deleteentry".equals(operate.getOperateKey())) {
            // 获取联系人分录
            IFormView view = this.getView();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // The check counts all contact rows, so any delete is refused while one row remains
            // and the grid cannot be emptied this way.
            if (entryEntity.size() == 1) {
                view.showErrorNotification(ResManager.loadKDString("必须有一个默认联系人信息！", "SupplierEdit_0",
                    "hrmp-hbss-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取发生改变的字段
        String fieldKey = e.getProperty().getName();
        // 获取业务模型
        IDataModel model = this.getModel();
        switch (fieldKey) {
        case FIELD_ISSYSCONTACT:
            this.checkSysContact(e.getChangeSet());
            break;
        case FIELD_MOBILE:
            this.checkMobile(e.getChangeSet());
            break;
        case FIELD_EMAIL:
            this.checkEmail(e.getChangeSet());
            break;
        case FIELD_ISBLACKLIST:
            this.showBlackEvent();
            this.chgServiceStatusByBlack();
            break;
        // Status is recomputed only when both dates are set and is cleared only when both are
        // empty; with exactly one date set, the current status stays as it was.
        case "startdate":
        case "enddate":
            if (model.getValue("startdate") != null && model.getValue("enddate") != null) {
                this.chgServiceStatusByDate();
            } else if (model.getValue("startdate") == null && model.getValue("enddate") == null) {
                model.setValue(FIELD_SERVICESTATUS, null);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Captures the dirty flag before the setValue calls below can change it, and restores it
        // at the end so an untouched record doesn't appear modified just from binding.
        boolean isChanged = model.getDataChanged();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // A new record's first contact row starts as the system contact; this assumes row 0
        // exists.
        if (OperationStatus.ADDNEW == status) {
            model.setValue(FIELD_ISSYSCONTACT, Boolean.TRUE, 0);
        }
        if (OperationStatus.VIEW == status) {
            view.setVisible(Boolean.FALSE, "advcontoolbarap");
        }
        String dataStatus = (String)model.getValue("status");
        // Any non-empty status other than "A" gets the same lock as a successful submit.
        if (!HRStringUtils.isEmpty(dataStatus) && !"A".equals(dataStatus)) {
            view.setEnable(Boolean.FALSE, "attachmentpanelap");
            view.setVisible(Boolean.FALSE, "advcontoolbarap");
        }
        this.showBlackEvent();
        this.setInitData();
        if (!isChanged) {
            model.setDataChanged(false);
        }
    }

    private void setInitData() {
        IDataModel model = this.getModel();
        // Only sereffectdate is tested, so a stored start without a stored end leaves enddate
        // empty.
        if (model.getValue(FIELD_SEREFFECTDATE) != null) {
            model.setValue("startdate", model.getValue(FIELD_SEREFFECTDATE));
            model.setValue("enddate", model.getValue(FIELD_SERLOSEDATE));
        }

    }

    private void setHideField() {
        IDataModel model = this.getModel();
        // Null dates are copied as well, so clearing a date on the form clears the stored field.
        model.setValue(FIELD_SEREFFECTDATE, model.getValue("startdate"));
        model.setValue(FIELD_SERLOSEDATE, model.getValue("enddate"));
    }

    /**
     * 控制不良事件字段的显隐
     *
     */
    private void showBlackEvent() {
        // 获取业务模型
        IDataModel model = this.getModel();
        // 获取表单
        IFormView view = this.getView();
        // 获取黑名单标记
        boolean isBlack = (boolean)model.getValue(FIELD_ISBLACKLIST);
        // 判断是否显示不良事件
        if (isBlack) {
            // The flag is cast to boolean and unboxed, so the field must hold a non-null Boolean
            // here and in the other blacklist reads.
            view.setVisible(Boolean.TRUE, FIELD_BLACKLISTEVENT);
        } else {
            view.setVisible(Boolean.FALSE, FIELD_BLACKLISTEVENT);
        }
    }

    /**
     * 必填字段校验
     *
     * @param args 单据操作事件
     */
    private void checkField(BeforeDoOperationEventArgs args) {
        // 获取业务模型
        IDataModel model = this.getModel();
        // 获取表单
        IFormView view = this.getView();
        // 获取联系人分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // 过滤出系统联系人字段为true的联系人
        List<DynamicObject> legalCollection =
            entryEntity.stream().filter(dy -> dy.getBoolean(FIELD_ISSYSCONTACT)).collect(Collectors.toList());
        // 判断是否有系统联系人
        if (legalCollection == null || legalCollection.size() == 0) {
            // 提示没有系统联系人不能保存或提交
            view.showErrorNotification(ResManager.loadKDString("必须有一个默认联系人信息！", "SupplierEdit_0",
                "hrmp-hbss-formplugin", new Object[0]));
            // 取消操作，取消保存或提交
            args.setCancel(true);
        } else {
            // 获取手机号为空的联系人
            List<String> emptyMobList = entryEntity.stream()
                .filter(dy -> kd.bos.dataentity.utils.StringUtils.isEmpty(dy.getString(FIELD_MOBILE)))
                .map(dy -> dy.getString("contactname")).collect(Collectors.toList());
            // 获取电子邮箱为空的联系人
            List<String> emptyEmailList = entryEntity.stream()
                .filter(dy -> kd.bos.dataentity.utils.StringUtils.isEmpty(dy.getString(FIELD_EMAIL)))
                .map(dy -> dy.getString("contactname")).collect(Collectors.toList());
            // 判断手机号是否为空
            if (emptyMobList.size() > 0 && emptyMobList.get(0) != null) {
                // Names of the offending rows are joined with commas and placed before the
                // message, e.g. rows named "A" and "B" give "A,B" followed by the mobile-empty
                // text. Each of the first four checks fires only when the first offending row has
                // a non-null contactname, and it returns early, so at most one of those messages
                // shows.
                String validContact = StringUtils.join(emptyMobList, ",");
                String showMobValidErr =
                    ResManager.loadKDString("手机号码不能为空！", "SupplierEdit_5", "hrmp-hbss-formplugin", new Object[0]);
                // 提示手机号不能为空
                view.showErrorNotification(validContact + showMobValidErr);
                // 取消操作，取消保存或提交
                args.setCancel(true);
                return;
            }
            // 判断电子邮箱是否为空
            if (emptyEmailList.size() > 0 && emptyEmailList.get(0) != null) {
                // Empty email is checked only after every mobile is non-empty, so a row missing
                // both fields reports only the mobile problem first.
                String validContact = StringUtils.join(emptyEmailList, ",");
                String showEmailErr =
                    ResManager.loadKDString("电子邮箱不能为空！", "SupplierEdit_6", "hrmp-hbss-formplugin", new Object[0]);
                // 提示电子邮箱不能为空
                view.showErrorNotification(validContact + showEmailErr);
                // 取消操作，取消保存或提交
                args.setCancel(true);
                return;
            }
            // 获取手机号格式不正确的联系人
            List<String> validMobList = entryEntity.stream()
                .filter(dy -> !kd.bos.dataentity.utils.StringUtils.isPhoneNumberValid(dy.getString(FIELD_MOBILE)))
                .map(dy -> dy.getString("contactname")).collect(Collectors.toList());
            // 获取电子邮箱格式不正确的联系人
            List<String> validEmailList = entryEntity.stream()
                .filter(dy -> !kd.bos.dataentity.utils.StringUtils.isEmail(dy.getString(FIELD_EMAIL)))
                .map(dy -> dy.getString("contactname")).collect(Collectors.toList());
            // 判断手机号格式是否有误
            if (validMobList.size() > 0 && validMobList.get(0) != null) {
                // Format checks run after the emptiness checks, so by this point every row has a
                // non-empty mobile and email.
                String validContact = StringUtils.join(validMobList, ",");
                String showMobValidErr =
                    ResManager.loadKDString("手机号码格式有误！", "SupplierEdit_1", "hrmp-hbss-formplugin", new Object[0]);
                view.showErrorNotification(validContact + showMobValidErr);
                // 取消操作，取消保存或提交
                args.setCancel(true);
                return;
            }
            // 判断邮箱格式是否有误
            if (validEmailList.size() > 0 && validEmailList.get(0) != null) {
                String validContact = StringUtils.join(validEmailList, ",");
                String showEmailErr =
                    ResManager.loadKDString("电子邮箱格式有误！", "SupplierEdit_3", "hrmp-hbss-formplugin", new Object[0]);
                view.showErrorNotification(validContact + showEmailErr);
                // 取消操作，取消保存或提交
                args.setCancel(true);
                return;
            }
            // 校验联系人分录中是否有重复的手机号
            long checkMobileSame = entryEntity.stream().map(dy -> dy.getString(FIELD_MOBILE)).distinct().count();
            // Fewer distinct values than rows means a repeat; e.g. three rows with two distinct
            // mobiles gives 3 > 2 and cancels. The duplicate checks don't return, so both
            // duplicate messages can appear together.
            if (entryEntity.size() > checkMobileSame) {
                view.showErrorNotification(
                    ResManager.loadKDString("手机号码重复！", "SupplierEdit_2", "hrmp-hbss-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // 校验联系人分录中是否有重复的邮箱
            long checkEmailSame = entryEntity.stream().map(dy -> dy.getString(FIELD_EMAIL)).distinct().count();
            if (entryEntity.size() > checkEmailSame) {
                view.showErrorNotification(
                    ResManager.loadKDString("电子邮箱重复！", "SupplierEdit_4", "hrmp-hbss-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验联系人分录中的手机号：非空、格式及是否重复
     *
     * @param changeSet 值改变的行的ChangeData数组
     */
    private void checkMobile(ChangeData[] changeSet) {
        // 获取业务模型
        IDataModel model = this.getModel();
        // 获取表单
        IFormView view = this.getView();
        // Only the first change entry is read. This and the checks below only show a notification:
        // the value stays and nothing is cancelled, leaving enforcement to checkField at save
        // time.
        if (changeSet.length == 0) {
            return;
        }
        // 获取新手机号
        String newPhone = (String)changeSet[0].getNewValue();
        // 判断手机号是否为空
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(newPhone)) {
            String showMobValidErr =
                ResManager.loadKDString("手机号码不能为空！", "SupplierEdit_5", "hrmp-hbss-formplugin", new Object[0]);
            view.showErrorNotification(showMobValidErr);
            return;
        }
        // 校验手机号格式
        boolean isValid = kd.bos.dataentity.utils.StringUtils.isPhoneNumberValid(newPhone);
        if (!isValid) {
            view.showErrorNotification(
                ResManager.loadKDString("手机号码格式有误！", "SupplierEdit_1", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        // 获取所有联系人分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // 判断是否有相同手机号存在
        List<DynamicObject> mobileList =
            entryEntity.stream().filter(dy -> newPhone.equals(dy.getString(FIELD_MOBILE))).collect(Collectors.toList());
        // The edited row already holds the new value, so more than one match means another row
        // shares the number.
        if (mobileList.size() > 1) {
            view.showErrorNotification(
                ResManager.loadKDString("手机号码重复！", "SupplierEdit_2", "hrmp-hbss-formplugin", new Object[0]));
        }
    }

    /**
     * 校验联系人分录中的电子邮箱：非空、格式及是否重复
     *
     * @param changeSet 值改变的行的ChangeData数组
     */
    private void checkEmail(ChangeData[] changeSet) {
        // 获取业务模型
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (changeSet.length == 0) {
            return;
        }
        // 获取新的电子邮箱
        String newEmail = (String)changeSet[0].getNewValue();
        // Same sequence as checkMobile: empty, then format, then duplicates, each showing only a
        // notification.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(newEmail)) {
            String showEmailErr =
                ResManager.loadKDString("电子邮箱不能为空！", "SupplierEdit_6", "hrmp-hbss-formplugin", new Object[0]);
            view.showErrorNotification(showEmailErr);
            return;
        }
        // 校验邮箱格式是否正确
        boolean isValid = kd.bos.dataentity.utils.StringUtils.isEmail(newEmail);
        if (!isValid) {
            view.showErrorNotification(
                ResManager.loadKDString("电子邮箱格式有误！", "SupplierEdit_3", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        // 获取联系人分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        List<DynamicObject> emailList =
            entryEntity.stream().filter(dy -> newEmail.equals(dy.getString(FIELD_EMAIL))).collect(Collectors.toList());
        // The edited row counts itself, so a second match is a real duplicate.
        if (emailList.size() > 1) {
            view.showErrorNotification(
                ResManager.loadKDString("电子邮箱重复！", "SupplierEdit_4", "hrmp-hbss-formplugin", new Object[0]));
        }
    }

    /**
     * 只有一个联系人时，将其设为系统联系人
     */
    private void setIsSysContact() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // With a single row, that row is forced to be the system contact; with more rows nothing
        // changes, so a newly added row starts unflagged.
        if (entryEntity.size() == 1) {
            model.setValue(FIELD_ISSYSCONTACT, Boolean.TRUE, 0);
        }
    }

    /**
     * 保证分录中只有一个系统联系人
     *
     * @param changeSet 值改变的行的ChangeData数组
     */
    private void checkSysContact(ChangeData[] changeSet) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (changeSet.length == 0) {
            return;
        }
        // 获取联系人分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // 获取当前分录的index
        int rowIndex = changeSet[0].getRowIndex();
        // 获取当前是否系统联系人
        boolean newSysContact = (boolean)changeSet[0].getNewValue();
        // 判断当前是否联系人
        if (newSysContact) {
            // 过滤分录 将其他联系人的issyscontact字段设为false
            for (DynamicObject dy : entryEntity) {
                boolean isContact = dy.getBoolean(FIELD_ISSYSCONTACT);
                int seq = dy.getInt("seq");
                // Rows are addressed as seq - 1, which treats seq as a 1-based, contiguous row
                // number matching the grid index. Setting a row to true clears the flag on every
                // other flagged row; setting it to false changes nothing, so the grid can be left
                // with no system contact until checkField rejects the save.
                if (isContact && seq - 1 != rowIndex) {
                    model.setValue(FIELD_ISSYSCONTACT, Boolean.FALSE, seq - 1);
                }
            }
            // Refreshes the grid so the cleared flags on other rows show in the view.
            view.updateView("entryentity");
        }
    }

    /**
     * 根据黑名单标记改变服务状态
     */
    private void chgServiceStatusByBlack() {
        IDataModel model = this.getModel();
        boolean isBlack = (boolean)model.getValue("isblacklist");
        // Blacklisting forces status "2". Un-blacklisting recomputes from the dates when both are
        // set, and otherwise clears the status.
        if (isBlack) {
            model.setValue(FIELD_SERVICESTATUS, "2");
        } else if (model.getValue("startdate") != null && model.getValue("enddate") != null) {
            model.setValue(FIELD_SERVICESTATUS, this.getServiceStaByDate());
        } else {
            model.setValue(FIELD_SERVICESTATUS, null);
        }
    }

    /**
     * 根据日期改变服务状态
     */
    private void chgServiceStatusByDate() {
        IDataModel model = this.getModel();
        boolean isBlack = (boolean)model.getValue("isblacklist");
        // From propertyChanged this runs only when both dates are set. A blacklisted supplier
        // already at "2" keeps it; otherwise the status is recomputed from the dates.
        if (model.getValue("enddate") != null) {
            if (isBlack) {
                if (!"2".equals(model.getValue(FIELD_SERVICESTATUS))) {
                    model.setValue(FIELD_SERVICESTATUS, this.getServiceStaByDate());
                }
            } else {
                model.setValue(FIELD_SERVICESTATUS, this.getServiceStaByDate());
            }
        } else if (isBlack) {
            model.setValue(FIELD_SERVICESTATUS, "2");
        } else {
            model.setValue(FIELD_SERVICESTATUS, null);
        }
    }

    /**
     * 根据日期控件的值判断服务状态
     *
     * @return 服务状态：0 未开始，1 服务中，2 已结束
     */
    private String getServiceStaByDate() {
        // 获取业务模型
        IDataModel model = this.getModel();
        Date startDate = (Date)model.getValue("startdate");
        Date endDate = (Date)model.getValue("enddate");
        // 获取系统默认的时区
        ZoneId zone = ZoneId.systemDefault();
        // 将开始日期和结束日期转换为 LocalDate 对象
        LocalDate startLocalDate = LocalDateTime.ofInstant(startDate.toInstant(), zone).toLocalDate();
        LocalDate endLocalDate = LocalDateTime.ofInstant(endDate.toInstant(), zone).toLocalDate();
        // Both dates must be non-null; the callers check this first. Dates become calendar days in
        // the JVM default zone and are compared with today, and both bounds are inclusive. For
        // example, if today is the 10th, start on the 11th gives "0", start on the 10th with end
        // on the 10th gives "1", and end on the 9th gives "2". A start after today wins even if
        // the end has already passed.
        if (startLocalDate.isAfter(LocalDate.now())) {
            return "0";
        } else if (endLocalDate.isBefore(LocalDate.now())) {
            return "2";
        }
        return "1";
    }
}
