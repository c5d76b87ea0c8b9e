// Stand-in for the host platform's developer-portal helper: the cloud an application belongs to.
package kd.bos.servicehelper.devportal;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    /** The bos_devportal_bizcloud record of the application's bizcloud, or null when the app or its cloud is unknown. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = Store.get().loadById("bos_devportal_bizapp", appId);
        DynamicObject cloud = app == null ? null : app.getDynamicObject("bizcloud");
        return cloud == null ? null : Store.get().loadById("bos_devportal_bizcloud", cloud.getPkValue());
    }

    /** Every cloud of the application metadata (t_meta_bizcloud), with id, number and sequence. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizClouds() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type =
            new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_devportal_bizcloud");
        for (String name : new String[] {"id", "number"}) {
            kd.bos.entity.property.TextProp prop = new kd.bos.entity.property.TextProp();
            prop.setName(name);
            type.registerProperty(prop);
        }
        kd.bos.entity.property.IntegerProp sequence = new kd.bos.entity.property.IntegerProp();
        sequence.setName("sequence");
        type.registerProperty(sequence);
        kd.bos.dataentity.entity.DynamicObjectCollection clouds = new kd.bos.dataentity.entity.DynamicObjectCollection(type, null);
        for (java.util.Map<String, Object> row : Store.get().rows("SELECT fid, fnumber, fseq FROM t_meta_bizcloud ORDER BY fseq")) {
            DynamicObject cloud = clouds.addNew();
            cloud.set("id", row.get("fid"));
            cloud.set("number", row.get("fnumber"));
            cloud.set("sequence", row.get("fseq"));
        }
        return clouds;
    }
}
