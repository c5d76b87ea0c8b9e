// Stand-in for the host platform's standard tree list plug-in: the base of plug-ins of lists with a group tree.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
