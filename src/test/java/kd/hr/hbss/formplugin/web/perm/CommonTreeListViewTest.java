/*
 * Seeds a three-level job class tree under root 1010 and checks the sidebar of the tree list. Node
 * 838101 starts with no children loaded. Clicking it loads its child from the tree plug-in, sets
 * the focus on it, and filters the list to that node and its subtree.
 */
package kd.hr.hbss.formplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.ListView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;

/**
 * Through the stand-in host: the list hbss_commontreelist, whose sidebar tree CommonTreeListView draws from
 * its tree plug-in (job classes under root 1010).
 */
class CommonTreeListViewTest {

    @Test
    void sidebarTreeOpensNodesFromThePluginAndListsTheClickedSubtree() {
        // The child's long number P801!P80101 starts with its parent's P801 followed by "!", which
        // puts it in the clicked node's subtree rows.
        Host.storeData("hjms_jobcls", "{\"id\": 1010, \"number\": \"JC\", \"name\": \"全部\", \"longnumber\": \"JC\"}");
        Host.storeData("hjms_jobcls", "{\"id\": 838101, \"number\": \"P801\", \"name\": \"管理类\", \"parent\": 1010,"
            + " \"longnumber\": \"P801\", \"enable\": \"1\"}");
        Host.storeData("hjms_jobcls", "{\"id\": 838102, \"number\": \"P80101\", \"name\": \"高管\", \"parent\": 838101,"
            + " \"longnumber\": \"P801!P80101\", \"isleaf\": true, \"enable\": \"1\"}");
        Host host = new Host();
        ListView list = (ListView)host.open("hbss_commontreelist", null);
        TreeView tree = list.getControl("treeview");
        // Before any click, the node has no children loaded.
        assertTrue(tree.getNode("838101").getChildren().isEmpty());

        // Passing null as the second argument clicks the node without further data; the rows then
        // come in order: node first, then child.
        host.node("838101", null);
        assertEquals("838102", tree.getNode("838101").getChildren().get(0).getId());
        assertEquals("838101", tree.getTreeState().getFocusNodeId());
        List<Object> listed = list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(838101L, 838102L), listed);
    }
}
