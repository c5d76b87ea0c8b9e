/*
 * Drives the init-plan list through a Host and opens a plan's template list. It stores an entity
 * object, two import templates, an app, a step, two plan items and a plan. The test checks that
 * template choice is refused on the item without a main entity, then saves first a custom and then
 * the standard template. pick opens the settemplate picker for one entry row, selects a template
 * in billlistap and confirms with btnok, so it must run while the template list is on top. planRow
 * reads the plan's import-template status back from the store after each save.
 */
package kd.hr.hbss.formplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;

/**
 * Through the stand-in host: the plan list with InitPlanList opening the plan's template list with
 * PlanItemTemplateBillList.
 */
class PlanItemTemplateBillListTest {

    /**
     * Takes row 0 of the query, so it throws if no plan row has this id.
     */
    private static Map<String, Object> planRow(Object plan) {
        return Store.get().rows("select fimporttemplatestatus from t_hbss_initplan where fid = ?", plan).get(0);
    }

    /**
     * The order matters: the click opens the picker, select acts on the view now on top, and btnok
     * closes it and writes the choice back to that entry.
     */
    private static void pick(Host host, Object entryId, Object template) {
        host.click("settemplate", String.valueOf(entryId));
        host.select(List.of("billlistap", String.valueOf(template)));
        host.click("btnok", null);
    }

    @Test
    void chosenTemplatesAreSavedAndMarkThePlan() {
        Host host = new Host();
        // Both templates name this entity as bizobject, and the first item's mainentityid points
        // at it. The page item has neither, which is why its settemplate click is refused.
        Host.storeData("bos_entityobject", "{\"id\": \"i4_bill\", \"number\": \"i4_bill\", \"name\": \"I4单据\"}");
        Object standard = Host.storeData("bos_importtemplate", "{\"number\": \"I4-T1\", \"name\": \"I4标准\","
            + " \"bizobject\": \"i4_bill\", \"templatetype\": \"IMPT\"}");
        Object custom = Host.storeData("bos_importtemplate", "{\"number\": \"I4-T2\", \"name\": \"I4自定义\","
            + " \"bizobject\": \"i4_bill\", \"templatetype\": \"IMPT\"}");
        Object app = Host.storeData("bos_devportal_bizapp", "{\"number\": \"I4-A\", \"name\": \"I4应用\"}");
        Object step = Host.storeData("hbss_initstep", "{\"number\": \"I4-S\", \"name\": \"I4步骤\"}");
        String common = "\"stepid\": " + step + ", \"bizappid\": " + app + ", ";
        // The item starts on the standard template, so picking the other one later counts as a
        // custom choice.
        Object item = Host.storeData("hbss_inititem", "{" + common + "\"number\": \"I4-1\", \"name\": \"I4项\","
            + " \"mainentityid\": \"i4_bill\", \"templateid\": " + standard + "}");
        Object page = Host.storeData("hbss_inititem", "{" + common + "\"number\": \"I4-2\", \"name\": \"I4页面\","
            + " \"pagetype\": \"C\"}");
        Object plan = Host.storeData("hbss_initplan", "{\"number\": \"I4-P\", \"name\": \"I4计划\", \"itementry\":"
            + " [{\"itemid\": " + item + "}, {\"itemid\": " + page + "}]}");
        // Ordered by fseq, so entries.get(0) is the item row and get(1) the page row, matching the
        // order inside itementry.
        List<Map<String, Object>> entries = Store.get().rows(
            "select fentryid from t_hbss_initplanitem where fid = ? order by fseq", plan);

        FormView list = host.list("hbss_initplan");
        // With no row selected the operation only emits a tip and opens no form.
        list.invokeOperation("donothing_plantemplate");
        assertEquals(List.of("tip: 请选择要执行的数据"), list.takeMessages());
        host.select(List.of(String.valueOf(plan)));
        list.invokeOperation("donothing_plantemplate");
        FormView templates = host.top();
        assertEquals("hbss_initplantemplatelist", templates.getFormId());

        // The page entry has no main entity, so the click yields a message instead of opening the
        // picker.
        host.click("settemplate", String.valueOf(entries.get(1).get("fentryid")));
        assertTrue(templates.takeMessages().contains("message: 初始化步骤未选择主实体对象，无法选择导入模板。"));

        pick(host, entries.get(0).get("fentryid"), custom);
        host.click("toolbarap", "bar_save");
        assertTrue(templates.takeMessages().contains("success: 保存成功"));
        // A template other than the item's own templateid is stored with fiscustomtemplate 1, and
        // the plan status follows to 1.
        assertEquals(List.of(Map.of("ftemplateid", custom, "fiscustomtemplate", "1")), Store.get().rows(
            "select ftemplateid, fiscustomtemplate from t_hbss_initplanitem where fid = ? and fitemid = ?", plan, item));
        assertEquals("1", planRow(plan).get("fimporttemplatestatus"));

        // Picking the item's own template again sets the flag and the plan status back to 0, so
        // the status follows each save in both directions.
        pick(host, entries.get(0).get("fentryid"), standard);
        host.click("toolbarap", "bar_save");
        assertEquals("0", Store.get().rows("select fiscustomtemplate from t_hbss_initplanitem where fid = ? and fitemid = ?",
            plan, item).get(0).get("fiscustomtemplate"));
        assertEquals("0", planRow(plan).get("fimporttemplatestatus"));
    }
}
