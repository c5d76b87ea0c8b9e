// Stand-in for the host platform's tab container: remembers the tab page a plug-in made active.
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
