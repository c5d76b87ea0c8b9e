// Stand-in for the host platform's organisation property: a base-data property over bos_org that keeps the org function (view) its picker offers.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
