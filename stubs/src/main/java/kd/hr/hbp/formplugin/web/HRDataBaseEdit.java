// Stand-in for the HR base platform's edit plug-in base: a thin base over the bill plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRDataBaseEdit extends AbstractBillPlugIn {
}
