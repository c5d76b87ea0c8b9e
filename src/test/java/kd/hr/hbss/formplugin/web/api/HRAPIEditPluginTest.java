/*
 * Builds HR API definitions on the hbss_hrapi form through the host, over the query entity stored
 * as hbss_positionquery. The tests check that picking the business app fills the cloud, and that
 * picking the main entity fills the entity rows and field rows. They also check that the isparam
 * ticks rebuild the param text, and that a saved definition reopens in view status with its edited
 * field settings. The @BeforeAll records supply the form metadata, the cloud and the app that the
 * tests refer to by id.
 */
package kd.hr.hbss.formplugin.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Through the host: an HR API definition over the query entity hbss_positionquery, with HRAPIEditPlugin.
 */
class HRAPIEditPluginTest {

    @BeforeAll
    static void data() {
        Host.storeData("bos_formmeta", "{\"id\": 8300301, \"number\": \"hbss_positionquery\", \"modeltype\": \"QueryListModel\"}");
        Host.storeData("bos_devportal_bizcloud", "{\"id\": 8300311, \"number\": \"T-CLOUD\"}");
        Host.storeData("bos_devportal_bizapp", "{\"id\": 8300312, \"number\": \"t-app\", \"bizcloud\": 8300311}");
    }

    /**
     * Reads one field from every row of an entry as a string, in row order, so that a whole column
     * can be compared with a list.
     */
    private static List<String> column(IDataModel model, String entry, String field) {
        return model.getEntryEntity(entry).stream().map(row -> row.getString(field)).toList();
    }

    @Test
    void mainEntityFillsEntitiesAndFieldsAndParamsFollowTheTicks() {
        Host host = new Host();
        FormView view = host.open("hbss_hrapi", null);
        IDataModel model = view.getModel();
        host.set("number", "API-T1", -1);
        // Setting bizapp fills bizcloud from the app's stored bizcloud, 8300311.
        host.set("bizapp", "8300312", -1);
        assertEquals("8300311", ((DynamicObject)model.getValue("bizcloud")).getPkValue());
        // Choosing the main entity fills the entity rows with the query's two entities and the
        // field rows with its three fields, all enabled and none marked as a param. Row 2,
        // adminorg, is typed as DynamicObject, and entryfield1 lists all five query fields across
        // both entities.
        host.set("mainentity", "8300301", -1);
        assertEquals(List.of("hbss_position", "haos_adminorg"), column(model, "entryentity", "entitykey"));
        assertEquals(List.of("number", "name", "adminorg"), column(model, "entryfield", "apifieldkey"));
        assertEquals(List.of("true", "true", "true"), column(model, "entryfield", "enablefield"));
        assertEquals(List.of("false", "false", "false"), column(model, "entryfield", "isparam"));
        assertEquals("kd.bos.dataentity.entity.DynamicObject", model.getValue("apifieldtype", 2));
        assertEquals(List.of("number", "name", "adminorg", "number", "name"), column(model, "entryfield1", "queryfield1"));

        // Ticking isparam on rows 0 and 1 writes a JSON object that maps each field key to its
        // caption. Unticking both leaves param as an empty string, not null.
        host.set("isparam", true, 0);
        host.set("isparam", true, 1);
        assertEquals("{\"number\":\"编码\",\"name\":\"名称\"}", model.getValue("param"));
        host.set("isparam", false, 0);
        host.set("isparam", false, 1);
        assertEquals("", model.getValue("param"));

        // Selecting entity row 1 refills entryfield with that entity's fields, each prefixed by
        // the entity key.
        host.select(List.of("entryentity", "1"));
        assertEquals(List.of("haos_adminorg.number", "haos_adminorg.name"), column(model, "entryfield", "queryfield"));
    }

    @Test
    void reopenedDefinitionShowsTheSavedFieldSettings() {
        Host host = new Host();
        FormView view = host.open("hbss_hrapi", null);
        host.set("number", "API-T2", -1);
        host.set("mainentity", "8300301", -1);
        // A renamed field key and a disabled field are saved and must reappear when the definition
        // is reopened; the reopen goes through a new Host by the saved pk.
        host.set("apifieldkey", "posName", 1);
        host.set("enablefield", false, 2);
        assertTrue(view.invokeOperation("save").isSuccess());

        FormView reopened = new Host().open("hbss_hrapi", view.getModel().getDataEntity().getPkValue());
        IDataModel model = reopened.getModel();
        assertEquals(List.of("number", "posName", "adminorg"), column(model, "entryfield", "apifieldkey"));
        assertEquals("false", model.getEntryEntity("entryfield").get(2).getString("enablefield"));
        // apifieldkey1 in row 1 carries the renamed key as well.
        assertEquals("posName", model.getValue("apifieldkey1", 1));
        assertEquals("VIEW", reopened.getFormShowParameter().getStatus().name());
    }

    @Test
    void newDefinitionStaysEditable() {
        // Opened with no pk, the form is in ADDNEW status, unlike the reopened definition's VIEW.
        FormView view = new Host().open("hbss_hrapi", null);
        assertEquals("ADDNEW", view.getFormShowParameter().getStatus().name());
    }
}
