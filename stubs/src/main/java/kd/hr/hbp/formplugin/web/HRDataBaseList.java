// Stand-in for the HR base platform's list plug-in base: a thin base over the list plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
