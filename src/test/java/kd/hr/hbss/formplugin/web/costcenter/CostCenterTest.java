/*
 * Exercises the cost-center plugins through the host. The tests cover the cost-center list with
 * its disable confirmation and number link, and the included-orgs panel with its permission check.
 * They also cover the included-orgs list, which acts only under an enabled cost center, the
 * disabling of org relations through the expiry-date dialog, a new relation opened from an org's
 * list, and the permission list filtered by a role's org range. Records are stored directly,
 * permissions come from the perm_roleperm and perm_userrole rows that grant writes, and the user
 * set on the RequestContext decides each permission outcome.
 */
package kd.hr.hbss.formplugin.web.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Through the stand-in host: cost centers, their included orgs, org relations, the expiry-date
 * dialog and the permission list. Ids 84xxxx are this class's own.
 */
class CostCenterTest {

    private static void data(String entity, String json) {
        Host.storeData(entity, json);
    }

    /**
     * Sets the request's user id, which the permission checks read; it stays in force for every
     * later step until it is set again.
     */
    private static void user(long id) {
        RequestContext.get().setUserId(String.valueOf(id));
    }

    /**
     * Opens a list of billFormId with custom params such as ccaid or currentObjectPKId, which the
     * list plugins read to find the parent record.
     */
    private static ListView list(Host host, String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setCustomParams(params);
        return (ListView)host.open(parameter, null);
    }

    private static List<Object> ids(ListView view) {
        return view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Reads the stored enable flag through the helper, so a disable only shows up here once the
     * operation has actually written it.
     */
    private static String enable(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id).getString("enable");
    }

    /**
     * Returns the stored expiry date brled of an org relation, formatted as yyyy-MM-dd.
     */
    private static String brled(long id) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new HRBaseServiceHelper("hbss_costcenterorgel")
            .queryOne(id).getDate("brled"));
    }

    /**
     * Grants one permission item on one entity by writing a role-permission row and linking the
     * user to that role.
     */
    private static void grant(long user, String role, String entity, String permItem) {
        data("perm_roleperm", "{\"roleid\":\"" + role + "\",\"roleperm\":[{\"bizapp\":\"XYRL3+A8Z+Z\",\"entity\":\""
            + entity + "\",\"permitem\":\"" + permItem + "\"}]}");
        data("perm_userrole", "{\"user\":" + user + ",\"role\":\"" + role + "\"}");
    }

    @Test
    void costCenterListShowsHrOrgRowsAndDisablesAfterConfirm() {
        // Of the two orgs, only 840001 is an HR org. The list shows both cost centers created
        // under it, the enabled one and the disabled one, but not 840103 under the other org.
        data("bos_org", "{\"id\":840001,\"number\":\"C1HR\",\"name\":\"HR\",\"fishr\":true}");
        data("bos_org", "{\"id\":840002,\"number\":\"C1FIN\",\"name\":\"FIN\",\"fishr\":false}");
        data("hbss_costcenter", "{\"id\":840101,\"number\":\"C1A\",\"name\":\"A\",\"enable\":\"1\",\"createorg\":840001}");
        data("hbss_costcenter", "{\"id\":840102,\"number\":\"C1B\",\"name\":\"B\",\"enable\":\"0\",\"createorg\":840001}");
        data("hbss_costcenter", "{\"id\":840103,\"number\":\"C1C\",\"name\":\"C\",\"enable\":\"1\",\"createorg\":840002}");
        Host host = new Host();
        ListView view = (ListView)host.list("hbss_costcenter");
        assertTrue(ids(view).containsAll(List.of(840101L, 840102L)));
        assertTrue(!ids(view).contains(840103L));

        // Disabling a selection made up only of an already disabled row is refused with an error,
        // and the operation is cancelled.
        view.select(List.of(840102L));
        view.invokeOperation("disable");
        assertEquals(List.of("error: 只有已启用的数据才可以被禁用！", "cancelled: disable"), view.takeMessages());

        // A mixed selection asks for confirmation first. Cancel leaves 840101 enabled, while ok
        // reruns disable with afterconfirm=true and writes enable 0.
        view.select(List.of(840101L, 840102L));
        view.invokeOperation("disable");
        assertTrue(view.takeMessages().get(0).startsWith("confirm [OKCancel]: 禁用成本中心"));
        host.answer("cancel");
        assertEquals("1", enable("hbss_costcenter", 840101L));
        view.invokeOperation("disable");
        host.answer("ok");
        assertEquals("0", enable("hbss_costcenter", 840101L));
        assertTrue(view.takeMessages().contains("done: disable with {afterconfirm=true}"));
    }

    @Test
    void numberLinkOpensTheRecordOrReportsItGone() {
        data("bos_org", "{\"id\":840003,\"number\":\"C1HR2\",\"name\":\"HR2\",\"fishr\":true}");
        data("hbss_costcenter", "{\"id\":840104,\"number\":\"C1D\",\"name\":\"D\",\"enable\":\"1\",\"createorg\":840003}");
        data("hbss_costcenter", "{\"id\":840105,\"number\":\"C1E\",\"name\":\"E\",\"enable\":\"1\",\"createorg\":840003}");
        Host host = new Host();
        ListView view = (ListView)host.list("hbss_costcenter");
        // Deleting 840105 after the list has loaded leaves a stale row, and clicking its number
        // reports it gone instead of opening a form. Clicking 840104 opens it in VIEW status, with
        // the name in the caption.
        new HRBaseServiceHelper("hbss_costcenter").delete(840105L);
        host.click("number", "840105");
        assertTrue(view.takeMessages().contains("error: 数据已不存在，可能被其他人删除了"));
        host.click("number", "840104");
        FormView bill = host.top();
        assertEquals("hbss_costcenter", bill.getFormId());
        assertEquals(840104L, bill.getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("成本中心 - D", bill.getFormShowParameter().getCaption());
    }

    @Test
    void includedOrgsPanelNeedsThePermission() {
        data("hbss_costcenter", "{\"id\":840201,\"number\":\"C2A\",\"name\":\"A\",\"enable\":\"1\"}");
        // Two relations belong to 840201 and one has no ccaid, so the panel's list must count only
        // the two.
        data("hbss_costcenterorgel", "{\"id\":840211,\"ccaid\":840201,\"enable\":\"1\"}");
        data("hbss_costcenterorgel", "{\"id\":840212,\"ccaid\":840201,\"enable\":\"1\"}");
        data("hbss_costcenterorgel", "{\"id\":840213,\"enable\":\"1\"}");
        // Only user 840291 holds the item on hbss_costcenterincorg. Opening the view as 840292
        // throws, while opening it as 840291 embeds the list in rightmainpanel, captioned by the
        // caption param.
        grant(840291L, "C2R", "hbss_costcenterincorg", "47150e89000000ac");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_costcenterview");
        parameter.setCustomParam("ccaid", 840201L);
        parameter.setCustomParam("caption", "C2A");
        parameter.setCustomParam("ccaEnable", "1");

        user(840292L);
        assertThrows(KDBizException.class, () -> new Host().open(parameter, null));

        user(840291L);
        Host host = new Host();
        host.open(parameter, null);
        String shown = host.show();
        assertTrue(shown.contains("opened: bos_list (InContainer) C2A"), shown);
        assertTrue(shown.contains("in rightmainpanel: [list hbss_costcenterincorg] 2 rows"), shown);
    }

    @Test
    void includedOrgsListActsOnlyForAnEnabledCostCenter() {
        data("hbss_costcenter", "{\"id\":840301,\"number\":\"C3A\",\"name\":\"A\",\"enable\":\"1\"}");
        data("hbss_costcenter", "{\"id\":840302,\"number\":\"C3B\",\"name\":\"B\",\"enable\":\"0\"}");
        data("hbss_costcenterorgel", "{\"id\":840311,\"ccaid\":840302,\"enable\":\"1\"}");
        Host host = new Host();
        // Under the disabled cost center 840302, the list still shows its relation and refresh
        // still runs, but disable throws with the refusal message.
        ListView off = list(host, "hbss_costcenterincorg", Map.of("ccaid", "840302"));
        assertEquals(List.of(840311L), ids(off));
        off.select(List.of(840311L));
        off.invokeOperation("refresh");
        KDBizException refused = assertThrows(KDBizException.class, () -> off.invokeOperation("disable"));
        assertEquals("该成本中心未启用或已禁用，只允许查看，不允许操作!", refused.getMessage());
        off.close();

        // Under the enabled 840301, new opens a modal bill that carries the same ccaid as a
        // string. Deleting an id that has no stored record throws.
        ListView on = list(host, "hbss_costcenterincorg", Map.of("ccaid", "840301"));
        on.invokeOperation("new");
        FormView bill = host.top();
        assertEquals("hbss_costcenterincorg", bill.getFormId());
        assertEquals("840301", bill.getFormShowParameter().getCustomParam("ccaid"));
        assertTrue(on.takeMessages().contains("opened: hbss_costcenterincorg (Modal) 成本中心包含行政组织"));
        bill.close();
        on.select(List.of(849999L));
        assertThrows(KDBizException.class, () -> on.invokeOperation("delete"));
    }

    @Test
    void orgRelationDisableAsksForAnExpiryDateWhenSomeRowsLackOne() {
        data("hbss_costcenter", "{\"id\":840401,\"number\":\"C4A\",\"name\":\"A\",\"enable\":\"1\"}");
        data("hbss_adminorg", "{\"id\":840421,\"number\":\"C4O\",\"name\":\"O\",\"establishmentdate\":\"2020-01-01\"}");
        // Three relations to org 840421: 840411 has no expiry date, while 840412 and 840413 have
        // different ones.
        String row = "{\"adminorg\":840421,\"ccaid\":840401,\"enable\":\"1\"";
        data("hbss_costcenterorgel", row + ",\"id\":840411}");
        data("hbss_costcenterorgel", row + ",\"id\":840412,\"brled\":\"2030-12-31\"}");
        data("hbss_costcenterorgel", row + ",\"id\":840413,\"brled\":\"2029-06-30\"}");
        grant(840491L, "C4R", "hbss_costcenterorgel", "47160c2b000000ac");
        Host host = new Host();
        // User 840492 lacks the item, so disable is cancelled with a permission error.
        user(840492L);
        ListView view = list(host, "hbss_costcenterorgel", Map.of("currentObjectPKId", "840421"));
        view.select(List.of(840411L));
        view.invokeOperation("disable");
        assertEquals(List.of("error: 当前用户没有该操作的权限。", "cancelled: disable"), view.takeMessages());

        user(840491L);
        // Two rows whose expiry dates differ cannot be disabled in one batch; only a message is
        // shown and nothing changes.
        view.select(List.of(840412L, 840413L));
        view.invokeOperation("disable");
        assertTrue(view.takeMessages().contains("message: 失效日期不全部相同的数据不可以同时批量处理"));

        // When a selected row has no expiry date, disable opens hbss_ccabrledconfirm with brled
        // required. Closing the dialog returns clickStatus canel with a null brled, and nothing is
        // disabled.
        view.select(List.of(840411L, 840412L));
        view.invokeOperation("disable");
        FormView dialog = host.top();
        assertEquals("hbss_ccabrledconfirm", dialog.getFormId());
        assertTrue(((FieldEdit)dialog.getControl("brled")).isMustInput());
        assertEquals(1, ((Label)dialog.getControl("ftitle")).getTips().size());
        dialog.close();
        assertEquals("1", enable("hbss_costcenterorgel", 840411L));
        assertTrue(view.takeMessages().contains("returned from hbss_ccabrledconfirm: {brled=null, clickStatus=canel}"));

        // Entering a date and clicking btnok returns to the list and reruns disable with
        // afterconfirm and newBrled, which disables both rows.
        view.invokeOperation("disable");
        host.set("brled", "2030-06-30", -1);
        host.click("btnok", null);
        assertEquals(view, host.top());
        assertEquals("0", enable("hbss_costcenterorgel", 840411L));
        assertEquals("0", enable("hbss_costcenterorgel", 840412L));
        assertTrue(view.takeMessages().contains("done: disable with {afterconfirm=true, newBrled=2030-06-30}"));
        // the date goes to the row without one; the other keeps its own
        assertEquals(List.of("2030-06-30", "2030-12-31"), List.of(brled(840411L), brled(840412L)));
    }

    @Test
    void newRelationTakesTheAdminOrgOfTheParentList() {
        // New from an org's relation list preselects that org, disables the adminorg field and
        // sets the earliest selectable brled to the org's establishmentdate.
        data("hbss_adminorg", "{\"id\":840521,\"number\":\"C4P\",\"name\":\"P\",\"establishmentdate\":\"2019-05-01\"}");
        Host host = new Host();
        list(host, "hbss_costcenterorgel", Map.of("currentObjectPKId", "840521"));
        host.top().invokeOperation("new");
        FormView bill = host.top();
        assertEquals(840521L, ((DynamicObject)bill.getModel().getValue("adminorg")).getPkValue());
        assertEquals("2019-05-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(
            ((DateEdit)bill.getControl("brled")).getMinDate()));
        assertTrue(host.show().contains("disabled: adminorg"));
    }

    @Test
    void permissionListFiltersTheContainersFieldByTheRolesOrgRange() {
        // B sits under A and C stands apart. Role C6R covers A including its subordinates, so user
        // 840691 sees the relations of A and B but not of C, and a user with no role sees no rows.
        data("hbss_adminorg", "{\"id\":840621,\"number\":\"C6A\",\"name\":\"A\"}");
        data("hbss_adminorg", "{\"id\":840622,\"number\":\"C6B\",\"name\":\"B\",\"parent\":840621}");
        data("hbss_adminorg", "{\"id\":840623,\"number\":\"C6C\",\"name\":\"C\"}");
        data("hbss_costcenterorgel", "{\"id\":840611,\"adminorg\":840621}");
        data("hbss_costcenterorgel", "{\"id\":840612,\"adminorg\":840622}");
        data("hbss_costcenterorgel", "{\"id\":840613,\"adminorg\":840623}");
        data("perm_userrole", "{\"user\":840691,\"role\":\"C6R\"}");
        data("hbss_roleorg", "{\"role\":\"C6R\",\"org\":840621,\"containssub\":true}");
        user(840691L);
        ListView view = (ListView)new Host().list("hbss_costcenterperm");
        assertEquals(List.of(840611L, 840612L), ids(view));
        user(840692L);
        assertTrue(((ListView)new Host().list("hbss_costcenterperm")).getRows().isEmpty());
    }
}
