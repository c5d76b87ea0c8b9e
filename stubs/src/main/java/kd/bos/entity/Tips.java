// Stand-in for the host platform's tips of a control: type, title and content.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showIcon;
    private String triggerType;

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
