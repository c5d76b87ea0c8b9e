// Stand-in for the HR base platform's data-access factory: one entity's queries on the store.
package kd.hr.hbp.business.dao.factory;

import host.Query;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {
    private HRBaseDaoFactory() {
    }

    public static HRBaseDao getInstance(String entityName) {
        return new HRBaseDao(entityName);
    }

    /** The entity helper's queries plus flat collections. */
    public static class HRBaseDao extends HRBaseServiceHelper {
        public HRBaseDao(String entityName) {
            super(entityName);
        }

        public DynamicObjectCollection queryColl(String fields, QFilter[] filters, String orderBy) {
            return Query.query(getEntityName(), fields, filters, orderBy, -1);
        }
    }
}
