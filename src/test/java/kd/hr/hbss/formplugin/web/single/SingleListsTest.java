/*
 * Checks three lists that Main or Host opens. The value Host.storeData returns is compared with
 * the listed rows' primary keys through ids(). Two tests show a custom parameter narrowing the
 * rows and its absence lifting the filter; the third checks a hidden panel.
 */
package kd.hr.hbss.formplugin.web.single;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.ListView;
import host.Main;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Through the host: the struct-column list, the position mobile list and the quit tree list.
 */
class SingleListsTest {

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void structColumnsFilteredByTheStructConfigParameter() {
        Object mine = Host.storeData("hbss_structcolumn", "{\"number\": \"SCT-1\", \"structconfig\": 8300101}");
        Object other = Host.storeData("hbss_structcolumn", "{\"number\": \"SCT-2\", \"structconfig\": 8300102}");
        Main main = new Main(System.out);
        // The structconfig parameter keeps only columns of config 8300101; without it, both rows
        // are listed.
        main.execute("list hbss_structcolumn {\"structconfig\": \"8300101\"}");
        List<Object> ids = ids((ListView)main.host().top());
        assertTrue(ids.contains(mine) && !ids.contains(other));
        main.execute("list hbss_structcolumn");
        assertTrue(ids((ListView)main.host().top()).containsAll(List.of(mine, other)));
    }

    @Test
    void positionMobileListFilteredByTheAdminOrgParameter() {
        Host.storeData("haos_adminorg", "{\"id\": 8300201, \"number\": \"MOB-A\"}");
        Object mine = Host.storeData("hbss_position", "{\"number\": \"MOB-P1\", \"adminorg\": 8300201}");
        Object other = Host.storeData("hbss_position", "{\"number\": \"MOB-P2\"}");
        Main main = new Main(System.out);
        // The adminorg parameter limits the list to positions of org 8300201. MOB-P2 has no org
        // and shows up only in the unfiltered list.
        main.execute("open hbss_positionmoblist {\"adminorg\": \"8300201\"}");
        assertEquals(List.of(mine), ids((ListView)main.host().top()));
        main.execute("open hbss_positionmoblist");
        assertTrue(ids((ListView)main.host().top()).contains(other));
    }

    @Test
    void quitTreeListHidesTheTreeButtons() {
        Host host = new Host();
        // Opening the quit tree list hides the panel holding the tree buttons.
        host.open("hbss_quittreelist", null);
        assertTrue(host.show().contains("hidden: flexpanel_treebtn"));
    }
}
