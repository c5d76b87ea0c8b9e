/*
 * Tests the related-panel settings form. pages() seeds three form metas, one each of bill,
 * query-list and dynamic-form model type, plus one entity. Each test builds a new setting through
 * newSetting with a number and that entity type. It then sets page info, page type or filter and
 * checks the derived page type and whether the save succeeds.
 */
package kd.hr.hbss.formplugin.web.single;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.hr.hbp.business.service.rp.HRRelatePanelSetFactory;

/**
 * Through the host: the related-panel settings form with RelatePanelSetEdit.
 */
class RelatePanelSetEditTest {
    /**
     * This is the id of the entity row seeded in pages(), and also the key under which
     * HRRelatePanelSetFactory caches settings.
     */
    private static final String ENTITY_TYPE = "8300010";

    @BeforeAll
    static void pages() {
        Host.storeData("bos_formmeta", "{\"id\": 8300001, \"number\": \"t_bill\", \"modeltype\": \"BillFormModel\"}");
        Host.storeData("bos_formmeta", "{\"id\": 8300002, \"number\": \"t_query\", \"modeltype\": \"QueryListModel\"}");
        Host.storeData("bos_formmeta", "{\"id\": 8300003, \"number\": \"t_dyn\", \"modeltype\": \"DynamicFormModel\"}");
        Host.storeData("bos_entityobject", "{\"id\": " + ENTITY_TYPE + ", \"number\": \"t_entity\"}");
    }

    private static FormView newSetting(Host host, String number) {
        FormView view = host.open("hbss_relatepanelset", null);
        host.set("number", number, -1);
        host.set("entitytype", ENTITY_TYPE, -1);
        return view;
    }

    @Test
    void pageInfoChoosesPageTypeAndSaveClearsTheCache() {
        Host host = new Host();
        FormView view = newSetting(host, "rp_a");
        host.set("pageinfo", "8300002", -1);
        // The page type follows the chosen page's model type: the query list gives "2", the
        // dynamic form "3" and the bill "1".
        assertEquals("2", view.getModel().getValue("pagetype"));
        host.set("filtercondition", "number like 'S%' and level > 1", -1);
        // The filter condition field is visible for the query-list page.
        assertTrue(host.show().contains("visible: filtercondition"));
        host.set("pageinfo", "8300003", -1);
        assertEquals("3", view.getModel().getValue("pagetype"));
        // Switching to the dynamic-form page clears the filter condition to an empty string.
        assertEquals("", view.getModel().getValue("filtercondition"));
        host.set("pageinfo", "8300001", -1);
        assertEquals("1", view.getModel().getValue("pagetype"));

        // Loads this entity's settings into the factory cache, so the assertion after the save
        // shows the save evicted them.
        HRRelatePanelSetFactory.getHRRelatePanelSet(ENTITY_TYPE);
        assertTrue(view.invokeOperation("save").isSuccess());
        // The save upper-cases the number, rp_a becoming RP_A, and marks the setting as not preset
        // with "0".
        assertEquals("RP_A", view.getModel().getValue("number"));
        assertEquals("0", view.getModel().getValue("issyspreset"));
        assertFalse(HRRelatePanelSetFactory.isCached(ENTITY_TYPE));
    }

    @Test
    void wrongPageTypeOrBadFilterCancelsTheSave() {
        Host host = new Host();
        FormView view = newSetting(host, "rp_b");
        host.set("pageinfo", "8300001", -1);
        // A bill page with page type "2" cancels the save with a tip asking for the form type. The
        // number is still upper-cased even though the save is cancelled.
        host.set("pagetype", "2", -1);
        // Discards the messages from setup so the list compared below holds only the save's.
        view.takeMessages();
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("tip: 页面信息为单据，页面类型请选择【表单】！", "cancelled: save"), view.takeMessages());
        assertEquals("RP_B", view.getModel().getValue("number"));

        // An incomplete filter is flagged as soon as it is set, and the later save is cancelled
        // too.
        host.set("filtercondition", "number = ", -1);
        assertEquals(List.of("tip: 过滤条件不合法！"), view.takeMessages());
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.takeMessages().contains("cancelled: save"));
    }

    @Test
    void saveWithoutPageInfoIsCancelled() {
        FormView view = newSetting(new Host(), "rp_c");
        // With no page info set, the save is cancelled.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.takeMessages().contains("cancelled: save"));
    }
}
