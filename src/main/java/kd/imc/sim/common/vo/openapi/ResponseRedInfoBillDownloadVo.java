/*
 * Pairs a count with the list of sheets for one download reply, set and read through plain
 * accessors.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;

/**
 * The downloaded red information sheets and how many the device has.
 */
public class ResponseRedInfoBillDownloadVo {

    /**
     * Set on its own, so it need not equal the size of redInfoBills, for example when only some of
     * the sheets come back.
     */
    private int totals;

    /**
     * Stored and returned as the same reference, with no copy.
     */
    private List<ResponseRedInfoBillVo> redInfoBills;

    public int getTotals() {
        return totals;
    }

    public void setTotals(int totals) {
        this.totals = totals;
    }

    public List<ResponseRedInfoBillVo> getRedInfoBills() {
        return redInfoBills;
    }

    public void setRedInfoBills(List<ResponseRedInfoBillVo> redInfoBills) {
        this.redInfoBills = redInfoBills;
    }
}
