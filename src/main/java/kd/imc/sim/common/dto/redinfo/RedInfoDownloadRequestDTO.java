/*
 * A plain holder: every field is a String with no default, set and read only through its own
 * setter and getter, so a field never set stays null. Nothing here checks a value's format or
 * range.
 */
package kd.imc.sim.common.dto.redinfo;

/**
 * A request to the tax-control device for red information sheets: the issuing party (kjf_) and its device, apply dates from/to, seller, buyer, sheet number, scope (xzfw: 0 all, 1 applied by this party, 2 by others), overdue flag and invoice type.
 */
public class RedInfoDownloadRequestDTO {

    private String kjf_jh;

    private String kjf_nsrsbh;

    private String kjf_sbbh;

    /**
     * Kept as text together with jstkrq; neither their format nor their order (start before end)
     * is checked here.
     */
    private String qstkrq;

    private String jstkrq;

    private String xhf_nsrsbh;

    private String ghf_nsrsbh;

    private String xxbbh;

    /**
     * Any text is accepted; nothing here limits it to the 0, 1 and 2 of the scope.
     */
    private String xzfw;

    private String yqzt;

    private String fpzl;

    /**
     * Getter and setter names keep the fields' underscores, as in getKjf_jh and setKjf_jh.
     */
    public String getKjf_jh() {
        return kjf_jh;
    }

    public void setKjf_jh(String kjf_jh) {
        this.kjf_jh = kjf_jh;
    }

    public String getKjf_nsrsbh() {
        return kjf_nsrsbh;
    }

    public void setKjf_nsrsbh(String kjf_nsrsbh) {
        this.kjf_nsrsbh = kjf_nsrsbh;
    }

    public String getKjf_sbbh() {
        return kjf_sbbh;
    }

    public void setKjf_sbbh(String kjf_sbbh) {
        this.kjf_sbbh = kjf_sbbh;
    }

    public String getQstkrq() {
        return qstkrq;
    }

    public void setQstkrq(String qstkrq) {
        this.qstkrq = qstkrq;
    }

    public String getJstkrq() {
        return jstkrq;
    }

    public void setJstkrq(String jstkrq) {
        this.jstkrq = jstkrq;
    }

    public String getXhf_nsrsbh() {
        return xhf_nsrsbh;
    }

    public void setXhf_nsrsbh(String xhf_nsrsbh) {
        this.xhf_nsrsbh = xhf_nsrsbh;
    }

    public String getGhf_nsrsbh() {
        return ghf_nsrsbh;
    }

    public void setGhf_nsrsbh(String ghf_nsrsbh) {
        this.ghf_nsrsbh = ghf_nsrsbh;
    }

    public String getXxbbh() {
        return xxbbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public String getXzfw() {
        return xzfw;
    }

    public void setXzfw(String xzfw) {
        this.xzfw = xzfw;
    }

    public String getYqzt() {
        return yqzt;
    }

    public void setYqzt(String yqzt) {
        this.yqzt = yqzt;
    }

    public String getFpzl() {
        return fpzl;
    }

    public void setFpzl(String fpzl) {
        this.fpzl = fpzl;
    }
}
