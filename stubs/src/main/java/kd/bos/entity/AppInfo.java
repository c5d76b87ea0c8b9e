// Stand-in for the host platform's application information: id, number and name of an application.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final String number;
    private final LocaleString name;

    public AppInfo(String id, String number, LocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
