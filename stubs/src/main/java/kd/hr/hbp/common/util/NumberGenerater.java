// Stand-in for the HR base platform's number generator: a rule stored in hbp_numberrule (number, entity, prefix, date format, length) numbers through the code-rule stand-in.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import host.Query;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class NumberGenerater {
    private static final NumberGenerater INSTANCE = new NumberGenerater();

    private NumberGenerater() {
    }

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    /** The next number of the stored rule: prefix, the date in the rule's format (if any), then the running number; null without a rule. */
    public String generaterNextNumber(Date date, String ruleNumber) {
        List<DynamicObject> rules = Query.load("hbp_numberrule", new QFilter[] {new QFilter("number", "=", ruleNumber)}, null);
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        String dateFormat = rule.getString("dateformat");
        if (dateFormat != null && !dateFormat.isEmpty()) {
            prefix += new SimpleDateFormat(dateFormat).format(date);
        }
        int length = rule.getInt("length") <= 0 ? 4 : rule.getInt("length");
        return CodeRuleServiceHelper.getNumber(new CodeRuleInfo(rule.getString("entity"), prefix, length), null);
    }
}
