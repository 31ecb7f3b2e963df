/*
 * Holds the reissue part of a BillReverseCreateRequestVo as two text fields, with no checks.
 */
package kd.imc.sim.common.vo;

/**
 * What the reissue bill carries: its number and remark.
 */
public class BillReIssueCreateRequestItemVo {

    private String reIssueBillNo;

    /**
     * Optional free text.
     */
    private String remark;

    public String getReIssueBillNo() {
        return reIssueBillNo;
    }

    public void setReIssueBillNo(String reIssueBillNo) {
        this.reIssueBillNo = reIssueBillNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
