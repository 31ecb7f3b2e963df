/*
 * Holds the uuid, number and state code of one listed bill as plain strings with no DynamicField
 * mapping; RedConfirmDetailResponse carries the same three names, keeping uuid in govuuid and
 * hzqrxxztDm in confirmstatus.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/**
 * One red-confirmation bill of a list the tax platform gives.
 */
public class RedConfirmDownloadHeadItem {

    private String uuid;

    private String hzfpxxqrdbh;

    private String hzqrxxztDm;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }
}
