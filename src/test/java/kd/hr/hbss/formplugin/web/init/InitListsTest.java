/*
 * Checks, through the Host, how the step and item lists are ordered and how dependency names are
 * joined. Steps sort by their index. Items sort by their step's index first and their own index
 * next. Each item row carries a dependname column that joins its dependencies' names with commas.
 */
package kd.hr.hbss.formplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.ListView;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Through the stand-in host: the step list with InitStepList, the item list with InitItemList.
 */
class InitListsTest {

    /**
     * Collects the primary keys of the list rows in display order so that positions can be
     * compared.
     */
    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    void listsSortByStepIndexAndJoinDependencyNames() {
        Host host = new Host();
        Object late = Host.storeData("hbss_initstep", "{\"number\": \"I1-ST9\", \"name\": \"I1后\", \"index\": 9001}");
        // Stored second but with the lower index, so it must be listed first.
        Object early = Host.storeData("hbss_initstep", "{\"number\": \"I1-ST8\", \"name\": \"I1前\", \"index\": 9000}");
        ListView steps = (ListView)host.list("hbss_initstep");
        assertTrue(ids(steps).indexOf(early) < ids(steps).indexOf(late));

        Object app = Host.storeData("bos_devportal_bizapp", "{\"number\": \"I1-A\", \"name\": \"I1应用\"}");
        String common = ", \"bizappid\": " + app;
        // A and B share the early step, and B's index 1 puts it before A's index 2. C's later step
        // puts it last even though its own index is 0.
        Object a = Host.storeData("hbss_inititem", "{\"number\": \"I1-A\", \"name\": \"I1甲\", \"stepid\": " + early
            + ", \"index\": 2" + common + "}");
        Object b = Host.storeData("hbss_inititem", "{\"number\": \"I1-B\", \"name\": \"I1乙\", \"stepid\": " + early
            + ", \"index\": 1" + common + "}");
        Object c = Host.storeData("hbss_inititem", "{\"number\": \"I1-C\", \"name\": \"I1丙\", \"stepid\": " + late
            + ", \"index\": 0" + common + ", \"dependentry\": [{\"dependitemid\": " + a + "}, {\"dependitemid\": " + b + "}]}");
        ListView items = (ListView)host.list("hbss_inititem");
        List<Object> order = ids(items);
        assertTrue(order.indexOf(b) < order.indexOf(a) && order.indexOf(a) < order.indexOf(c));
        int row = order.indexOf(c);
        // Names follow dependentry order, A then B, joined without spaces; an item with no
        // dependencies gets an empty string.
        assertEquals("I1甲,I1乙", items.getRows().get(row).getString("dependname"));
        assertEquals("", items.getRows().get(order.indexOf(a)).getString("dependname"));
    }
}
