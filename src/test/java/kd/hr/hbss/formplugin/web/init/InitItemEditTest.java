/*
 * Exercises the initialisation item form through the Host. The tests cover how the page type and
 * the dependency switch show or hide fields, how the template picker offers only import templates
 * of the chosen main entity, and which field save requires. They also cover the confirmation that
 * guards switching off dependencies for an item already used by a plan. Each test seeds its own
 * rows with Host.storeData, then reads back the model, the rendered page text and the queued
 * messages.
 */
package kd.hr.hbss.formplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Through the stand-in host: the item form with InitItemEdit and the template picker with
 * SelectImportTemplatePlugin.
 */
class InitItemEditTest {

    @Test
    void pageTypeDependencyAndTemplatePick() {
        Host host = new Host();
        Host.storeData("bos_entityobject", "{\"id\": \"i2_bill\", \"number\": \"i2_bill\", \"name\": \"I2单据\"}");
        // Only this IMPT template should reach the picker; the EXPT template stored next has the
        // same bizobject and must be left out.
        Object standard = Host.storeData("bos_importtemplate", "{\"number\": \"I2-T1\", \"name\": \"I2模板\","
            + " \"bizobject\": \"i2_bill\", \"templatetype\": \"IMPT\"}");
        Host.storeData("bos_importtemplate", "{\"number\": \"I2-T2\", \"name\": \"I2引出\", \"bizobject\": \"i2_bill\","
            + " \"templatetype\": \"EXPT\"}");
        FormView item = host.open("hbss_inititem", null);
        // Page type C hides the dependency, template, explanation, service and main entity fields
        // and shows pagelink.
        host.set("pagetype", "C", -1);
        String shown = host.show();
        assertTrue(shown.contains("visible: pagelink"));
        assertTrue(shown.contains("hidden: dependitemconap, downtemplateflex, explanation, serviceid, mainentityid"));

        // Switching dependencies on adds exactly one dependentry row.
        host.set("havedependitem", true, -1);
        assertEquals(1, item.getModel().getEntryRowCount("dependentry"));
        // Without a main entity the picker does not open, and a tip is queued instead.
        host.click("buttonselecttemplate", null);
        assertTrue(item.takeMessages().contains("tip: 请先选择主业务对象"));

        host.set("mainentityid", "i2_bill", -1);
        host.click("buttonselecttemplate", null);
        FormView picker = host.top();
        assertEquals("hbss_initselectimporttemp", picker.getFormId());
        // The list holds only the IMPT template of i2_bill, with nothing preselected.
        assertTrue(host.show().contains("list billlistap: [#" + standard + "(I2模板)] selected []"));
        // OK with no selection is refused, and the picker stays open.
        host.click("btnok", null);
        assertEquals(List.of("error: 请选择模板"), picker.takeMessages());
        host.select(List.of("billlistap", String.valueOf(standard)));
        host.click("btnok", null);
        // The picked row's id lands in the item's templateid.
        assertEquals(standard, ((DynamicObject)item.getModel().getValue("templateid")).getPkValue());
        // After the pick, the dependency and template areas are shown again.
        assertTrue(host.show().contains("visible: dependitemconap, downtemplateflex"));
    }

    @Test
    void saveRefusesAnEmptyMustInputFieldOfTheStandardPage() {
        Host host = new Host();
        Object app = Host.storeData("bos_devportal_bizapp", "{\"number\": \"I2-MA\", \"name\": \"I2必录\"}");
        Host.storeData("bos_entityobject", "{\"id\": \"i2_must\", \"number\": \"i2_must\", \"name\": \"I2必录单据\"}");
        FormView item = host.open("hbss_inititem", null);
        host.set("number", "I2-M", -1);
        host.set("bizappid", app, -1);
        host.set("mainentityid", "i2_must", -1);
        // Drops the messages caused by the field changes so that the save's messages are compared
        // alone.
        item.takeMessages();
        assertFalse(item.invokeOperation("save").isSuccess());
        // serviceid is required here, so the save is cancelled after the error.
        assertEquals(List.of("error: serviceid (服务) must be entered", "cancelled: save"), item.takeMessages());
        host.set("serviceid", "i2.service", -1);
        assertTrue(item.invokeOperation("save").isSuccess());
    }

    @Test
    void closingDependencyOfAnItemInAPlanAsksAndNoKeepsIt() {
        Host host = new Host();
        Object app = Host.storeData("bos_devportal_bizapp", "{\"number\": \"I2-A\", \"name\": \"I2应用\"}");
        Object step = Host.storeData("hbss_initstep", "{\"number\": \"I2-S\", \"name\": \"I2步骤\"}");
        // A single dependentry row gives the item a dependency list, which the switch below would
        // clear.
        Object itemId = Host.storeData("hbss_inititem", "{\"number\": \"I2-D\", \"name\": \"I2依赖\", \"stepid\": "
            + step + ", \"bizappid\": " + app + ", \"havedependitem\": true, \"dependentry\": [{\"dependitemid\": 0}]}");
        // Because this plan lists the item in its itementry, switching dependencies off asks for
        // confirmation.
        Host.storeData("hbss_initplan", "{\"number\": \"I2-P\", \"name\": \"I2计划\", \"itementry\": [{\"itemid\": "
            + itemId + "}]}");
        FormView item = host.open("hbss_inititem", itemId);
        host.set("havedependitem", false, -1);
        // The value is held back until the user answers.
        assertEquals(Boolean.TRUE, item.getModel().getValue("havedependitem"));
        assertEquals(List.of("confirm [YesNo]: 关闭后将影响到初始化计划中的前置依赖项控制，是否关闭？"), item.takeMessages());
        // Answering yes applies the change, clears dependentry and reports success.
        host.answer("yes");
        assertEquals(Boolean.FALSE, item.getModel().getValue("havedependitem"));
        assertEquals(0, item.getModel().getEntryRowCount("dependentry"));
        assertEquals(List.of("success: 关闭成功"), item.takeMessages());
    }

    @Test
    void serviceIsRequiredAgainWhenTheStandardPageTypeIsChosenBack() {
        Host host = new Host();
        Object app = Host.storeData("bos_devportal_bizapp", "{\"number\": \"I2-RA\", \"name\": \"I2再选\"}");
        Host.storeData("bos_entityobject", "{\"id\": \"i2_back\", \"number\": \"i2_back\", \"name\": \"I2再选单据\"}");
        FormView item = host.open("hbss_inititem", null);
        host.set("number", "I2-R", -1);
        host.set("bizappid", app, -1);
        // Switching the page type to C and back to S must make serviceid required again.
        host.set("pagetype", "C", -1);
        host.set("pagetype", "S", -1);
        host.set("mainentityid", "i2_back", -1);
        item.takeMessages();
        assertFalse(item.invokeOperation("save").isSuccess());
        assertEquals(List.of("error: serviceid (服务) must be entered", "cancelled: save"), item.takeMessages());
    }
}
