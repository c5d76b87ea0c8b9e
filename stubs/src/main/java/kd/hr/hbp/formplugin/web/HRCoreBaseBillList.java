// Stand-in for the HR base platform's core bill list plug-in base: a thin base over the list plug-in.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillList extends HRDataBaseList {
}
