// Stand-in for the host platform's application metadata: applications read from t_meta_bizapp and their menus from t_meta_appmenu.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The application with the number; an unknown number throws, as the platform does. */
    public static AppInfo getAppInfo(String appNumber) {
        List<Map<String, Object>> apps = Store.get().rows("SELECT fid, fnumber FROM t_meta_bizapp WHERE fnumber = ?", appNumber);
        if (apps.isEmpty()) {
            throw new IllegalArgumentException("no application " + appNumber);
        }
        String id = String.valueOf(apps.get(0).get("fid"));
        LocaleString name = new LocaleString();
        for (Map<String, Object> text : Store.get().rows("SELECT flocaleid, fname FROM t_meta_bizapp_l WHERE fid = ?", id)) {
            name.put(String.valueOf(text.get("flocaleid")), String.valueOf(text.get("fname")));
        }
        if (name.isEmpty()) {
            name.setLocaleValue(appNumber);
        }
        return new AppInfo(id, appNumber, name);
    }

    /** The number of the application with the id, or null. */
    public static String getAppNumberById(String appId) {
        List<Map<String, Object>> apps = Store.get().rows("SELECT fnumber FROM t_meta_bizapp WHERE fid = ?", appId);
        return apps.isEmpty() ? null : (String)apps.get(0).get("fnumber");
    }

    /** The menus of an application: the form each opens, its order and its parameters (a JSON object). */
    public static List<AppMenuElement> getAppMenusInfoByAppId(String appId) {
        List<AppMenuElement> menus = new ArrayList<>();
        for (Map<String, Object> row : Store.get().rows(
            "SELECT fid, fparentid, fname, fformid, fseq, fparams FROM t_meta_appmenu WHERE fappid = ?", appId)) {
            AppMenuElement menu = new AppMenuElement();
            menu.setId(String.valueOf(row.get("fid")));
            menu.setParentId((String)row.get("fparentid"));
            menu.setName((String)row.get("fname"));
            menu.setFormNumber((String)row.get("fformid"));
            menu.setSeq(row.get("fseq") == null ? 0 : ((Number)row.get("fseq")).intValue());
            if (row.get("fparams") != null) {
                JSONObject params = JSON.parseObject(row.get("fparams").toString());
                params.forEach((key, value) -> menu.setParam(key, String.valueOf(value)));
            }
            menus.add(menu);
        }
        return menus;
    }
}
