package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/**
 * Asks the tax platform for the red-confirmation bills of a seller (xsfnsrsbh), by number (hzfpxxqrdbh); yhjslx is the asker's role, 0 the seller.
 */
public class RedConfirmDownloadHeadRequest {

    private String nsrsbh;

    private String yhjslx;

    private String xsfnsrsbh;

    private String xsfmc;

    private String hzfpxxqrdbh;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getYhjslx() {
        return yhjslx;
    }

    public void setYhjslx(String yhjslx) {
        this.yhjslx = yhjslx;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }
}
