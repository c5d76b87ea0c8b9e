// Stand-in for the HR base platform's dynamic form plug-in base: a thin base over the form plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
