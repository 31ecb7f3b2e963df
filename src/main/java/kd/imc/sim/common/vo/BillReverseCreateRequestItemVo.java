/*
 * Holds the reverse-bill part of a BillReverseCreateRequestVo. Its fields serve either a red flush
 * or a cancellation, and this class does not check which set is filled.
 */
package kd.imc.sim.common.vo;

/**
 * What the reverse bill carries: its number, red reason, applicant and red information sheet, or the cancellation reason.
 */
public class BillReverseCreateRequestItemVo {

    private String reverseBillNo;

    private String redReason;

    private String applicant;

    /**
     * The red information sheet this reverse bill refers to; may be null.
     */
    private String infoCode;

    /**
     * Belongs to the cancellation case, yet it can be set together with the red fields, since
     * nothing here stops that.
     */
    private String abolishReason;

    public String getReverseBillNo() {
        return reverseBillNo;
    }

    public void setReverseBillNo(String reverseBillNo) {
        this.reverseBillNo = reverseBillNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }
}
