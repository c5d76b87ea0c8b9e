/*
 * Drives the user permission file form, its group form and the group-tree dialog through the host.
 * Each test seeds rows with Host.storeData before a new Host opens a view. The first test sets the
 * user and checks the values the form fills in from that user. The second checks the caption of
 * the group's parent picker. The third opens the tree dialog from the file list with the file ids
 * as a custom parameter, checks the root guard, and reads the member table back through members().
 */
package kd.hr.hbss.formplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
 * Through the stand-in host: the user permission file (hbss_userpermfile), its group (hbss_permfilegrp)
 * and moving files into a group (hbss_permfilegrptree).
 */
class UserPermfileTest {

    @Test
    void settingTheUserFillsNameDepartmentAndTheFirstFullTimePosition() {
        Host.storeData("bos_org", "{\"id\": 916201, \"number\": \"P9D1\", \"name\": \"P9研发部\"}");
        Host.storeData("bos_org", "{\"id\": 916202, \"number\": \"P9D2\", \"name\": \"P9市场部\"}");
        // The user has two job rows: a part-time one in 916202 first, then a full-time one in
        // 916201. The expected department 916201 and position 工程师 come from the second row, so the
        // first row with ispartjob false is taken, not simply the first row.
        Host.storeData("bos_user", "{\"id\": 916003, \"number\": \"P9U3\", \"name\": \"P9王五\", \"entryentity\": ["
            + "{\"dpt\": 916202, \"position\": \"顾问\", \"ispartjob\": true},"
            + "{\"dpt\": 916201, \"position\": \"工程师\", \"ispartjob\": false}]}");
        Host host = new Host();
        FormView view = host.open("hbss_userpermfile", null);
        host.set("user", 916003L, -1);
        assertEquals("P9王五", view.getModel().getValue("username"));
        assertEquals(916201L, ((DynamicObject)view.getModel().getValue("department")).getPkValue());
        assertEquals("工程师", view.getModel().getValue("position").toString());
    }

    @Test
    void theParentPickerOfAGroupIsCaptioned() {
        Host host = new Host();
        FormView view = host.open("hbss_permfilegrp", null);
        host.f7("parent", -1);
        host.top().close();
        assertTrue(view.takeMessages().contains("opened: bos_listf7 (Modal) 用户权限档案组"));
    }

    @Test
    void savingWithAGroupFocusedMovesTheFilesIntoIt() {
        Host.storeData("hbss_userpermfile", "{\"id\": 916501}");
        Host.storeData("hbss_userpermfile", "{\"id\": 916502}");
        Host.storeData("hbss_permfilegrp", "{\"id\": 916311, \"number\": \"P11G1\", \"name\": \"P11华东组\"}");
        Host.storeData("hbss_permfilegrp", "{\"id\": 916312, \"number\": \"P11G2\", \"name\": \"P11华南组\"}");
        // File 916501 already sits in group 916312. After the save both files must be in 916311,
        // so the move replaces an existing membership rather than adding a second one.
        Host.storeData("hbss_permfilegrpmember", "{\"permfile\": 916501, \"permfilegrp\": 916312}");
        Host host = new Host();
        FormView list = host.list("hbss_userpermfile");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_permfilegrptree");
        // The file ids go in as one comma-separated string, and each listed file is moved.
        parameter.setCustomParam("permfiles", "916501,916502");
        list.showForm(parameter);
        FormView dialog = host.top();
        assertTrue(host.show().contains("916311 P11华东组"));
        // Saving before any group node is focused is refused with a tip on the dialog itself.
        host.click("btnsave", null);
        assertTrue(dialog.takeMessages().contains("tip: 不能选择根节点"));

        host.node("916311", null);
        host.click("btnsave", null);
        // The success message lands on the list view that opened the dialog, not on the dialog.
        assertTrue(list.takeMessages().contains("success: 操作成功"));
        assertEquals(List.of("916501/916311", "916502/916311"), members());
    }

    private static List<String> members() {
        // Ordering by file id keeps the expected list stable; each row is rendered as
        // "file/group", for example 916501/916311.
        return Store.get().rows("SELECT fpermfileid, fpermfilegrpid FROM t_hbss_permfilegrpmember"
            + " WHERE fpermfileid IN (916501, 916502) ORDER BY fpermfileid").stream()
            .map(row -> row.get("fpermfileid") + "/" + row.get("fpermfilegrpid")).collect(java.util.stream.Collectors.toList());
    }
}
