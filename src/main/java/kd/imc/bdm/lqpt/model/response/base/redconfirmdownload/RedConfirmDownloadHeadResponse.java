/*
 * Wraps the found bills in one list of RedConfirmDownloadHeadItem; the list is null until set, not
 * empty.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

/**
 * The red-confirmation bills the tax platform found.
 */
public class RedConfirmDownloadHeadResponse {

    private List<RedConfirmDownloadHeadItem> list;

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public void setList(List<RedConfirmDownloadHeadItem> list) {
        this.list = list;
    }
}
