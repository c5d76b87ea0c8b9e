// Stand-in for the host platform's mobile list plug-in base: the list events, as on a desktop list.
package kd.bos.list.plugin;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {
}
