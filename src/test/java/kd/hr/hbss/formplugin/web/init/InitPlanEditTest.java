/*
 * Drives the initialisation plan form through the Host. A new plan shows, for each step, the
 * common enabled items of its chosen app. Adding an item from another step opens a picker and then
 * a dialog listing that item's dependencies that are not yet chosen; confirming adds the items and
 * the dependency's app to the plan. Saving opens the template tips form, whose buttons lead on to
 * the template list or back to the plan. A stored plan is rebuilt on view and modify, with its
 * closed steps hidden.
 */
package kd.hr.hbss.formplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.form.FormShowParameter;

/**
 * Through the stand-in host: the plan form with InitPlanEdit, its item page with SelectItemPlugin, the
 * dependency dialog with SelectDependPlugin and the template tips with InitPlanTemplateTipsPlugin.
 */
class InitPlanEditTest {

    private static Object store(String entity, String json) {
        return Host.storeData(entity, json);
    }

    @Test
    void newPlanListsItemsByStepAndAddsUnchosenDependencies() {
        Host host = new Host();
        Object app = store("bos_devportal_bizapp", "{\"number\": \"I3-A1\", \"name\": \"I3应用一\"}");
        Object other = store("bos_devportal_bizapp", "{\"number\": \"I3-A2\", \"name\": \"I3应用二\"}");
        Object step1 = store("hbss_initstep", "{\"number\": \"I3-S1\", \"name\": \"I3步骤一\", \"index\": 1}");
        Object step2 = store("hbss_initstep", "{\"number\": \"I3-S2\", \"name\": \"I3步骤二\", \"index\": 2}");
        // base belongs to the other app and is not marked common, so it only joins the plan as a
        // dependency of late.
        Object base = store("hbss_inititem", "{\"number\": \"I3-0\", \"name\": \"I3基础\", \"stepid\": " + step1
            + ", \"index\": 1, \"bizappid\": " + other + ", \"enable\": \"1\"}");
        store("hbss_inititem", "{\"number\": \"I3-1\", \"name\": \"I3常用\", \"stepid\": " + step1 + ", \"index\": 2,"
            + " \"bizappid\": " + app + ", \"isoften\": true, \"enable\": \"1\"}");
        // enable 0, so this item is never offered even though it is common.
        store("hbss_inititem", "{\"number\": \"I3-2\", \"name\": \"I3停用\", \"stepid\": " + step2 + ", \"index\": 1,"
            + " \"bizappid\": " + app + ", \"isoften\": true, \"enable\": \"0\"}");
        Object late = store("hbss_inititem", "{\"number\": \"I3-3\", \"name\": \"I3后续\", \"stepid\": " + step2
            + ", \"index\": 2, \"bizappid\": " + app + ", \"enable\": \"1\", \"dependentry\": [{\"dependitemid\": "
            + base + "}]}");

        FormView plan = host.open("hbss_initplan", null);
        host.set("name", "I3计划", -1);
        // Choosing the app builds the step sections; each step gets labelstep_, flexbody_ and
        // buttonadd_ controls suffixed with the step id.
        host.set("initbizappid", app, -1);
        String page = host.show();
        assertTrue(page.contains("labelstep_" + step1 + " \"步骤：I3步骤一\"], flexbody_" + step1 + " [buttonadd_" + step1
            + ", buttonitem_"), page);
        assertTrue(page.contains("\"I3常用\""));
        // Only the enabled, common item of the chosen app appears at first.
        assertTrue(!page.contains("I3停用") && !page.contains("I3后续") && !page.contains("I3基础"));

        // The picker for step2 offers just late, because I3-2 is disabled.
        host.click("buttonadd_" + step2, null);
        assertEquals(List.of(late), List.of(((host.ListView)host.top()).getRows().get(0).getPkValue()));
        assertEquals(1, ((host.ListView)host.top()).getRows().size());
        // Returning late opens the dependency dialog, since base is not yet in the plan.
        host.returnData(List.of(String.valueOf(late)));
        FormView depend = host.top();
        assertEquals("hbss_initselectdepend", depend.getFormId());
        // With every dependency unchecked, confirm is refused with a tip and the dialog stays.
        host.set("checkbox_" + base, false, -1);
        host.click("btn_confirm", null);
        assertEquals(List.of("tip: 请选择需要执行的数据"), depend.takeMessages());
        host.set("checkbox_" + base, true, -1);
        host.click("btn_confirm", null);
        assertEquals(plan, host.top());
        page = host.show();
        // Confirming adds base, and with it the other app, to the plan.
        assertTrue(page.contains("#" + app + "(I3应用一)") && page.contains("#" + other + "(I3应用二)"), page);
        assertTrue(page.contains("\"I3基础\"") && page.contains("\"I3后续\""), page);

        // Saving a new plan opens the tips form, and its settemplate button opens the plan
        // template list.
        plan.invokeOperation("save");
        assertEquals("hbss_initplanaddtips", host.top().getFormId());
        host.click("btn_tosettemplate", null);
        assertEquals("hbss_initplantemplatelist", host.top().getFormId());
    }

    @Test
    void viewAndModifyRebuildTheItemPageOfAStoredPlan() {
        Host host = new Host();
        Object app = store("bos_devportal_bizapp", "{\"number\": \"I3-MA\", \"name\": \"I3改\"}");
        Object step1 = store("hbss_initstep", "{\"number\": \"I3-MS1\", \"name\": \"I3改一\", \"index\": 1}");
        Object step2 = store("hbss_initstep", "{\"number\": \"I3-MS2\", \"name\": \"I3改二\", \"index\": 2}");
        StringBuilder items = new StringBuilder();
        for (Object step : List.of(step1, step2)) {
            // Stores one enabled item per step and joins their ids into the itementry JSON, adding
            // a comma before every entry after the first.
            items.append(items.length() == 0 ? "" : ", ").append("{\"itemid\": ").append(store("hbss_inititem",
                "{\"number\": \"I3-M" + step + "\", \"stepid\": " + step + ", \"bizappid\": " + app
                + ", \"enable\": \"1\"}")).append('}');
        }
        // stepcloseentry marks step2 as closed.
        Object planId = store("hbss_initplan", "{\"number\": \"I3-MP\", \"name\": \"I3改计划\", \"initbizappid\": ["
            + app + "], \"itementry\": [" + items + "], \"stepcloseentry\": [{\"stepid\": " + step2 + "}]}");
        FormView plan = host.open("hbss_initplan", planId);
        // After save, the closed step2 section and step1's switch are hidden.
        plan.invokeOperation("save");
        assertTrue(host.show().contains("hidden: flexstep_" + step2 + ", checkboxswitch_" + step1));
        // In modify mode, step2's switch shows false and its body stays hidden.
        plan.invokeOperation("modify");
        String page = host.show();
        assertTrue(page.contains("checkboxswitch_" + step2 + " = false") && page.contains("hidden: flexbody_" + step2), page);
    }

    @Test
    void closeOnTheTemplateTipsReturnsToThePlan() {
        Host host = new Host();
        FormView plan = host.open("hbss_initplan", null);
        FormShowParameter tips = new FormShowParameter();
        tips.setFormId("hbss_initplanaddtips");
        // Opens the tips form directly as a child of an unsaved plan.
        plan.showForm(tips);
        host.click("btn_close", null);
        assertEquals(plan, host.top());
    }
}
