// Stand-in for the HR base platform's core bill edit plug-in base: a thin base over the edit plug-in.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
