/*
 * Carries three plain strings, nsrsbh, xsfnsrsbh and the bill's uuid, through getters and setters
 * with no checks, so any of them stays null until set.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/**
 * Asks the tax platform for one red-confirmation bill by its uuid.
 */
public class RedConfirmDetailRequest {

    private String nsrsbh;

    private String xsfnsrsbh;

    private String uuid;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
