package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.BillVo;

/**
 * A scan-to-invoice request: the scanned QR key, bill number and amount, who scanned it, and, on submitting, the bill with the buyer filled in.
 */
public class ScanInvoiceVo {

    private String qrKey;

    private String billNo;

    private BigDecimal amount;

    /** "giftReceipt" for a gift-receipt code. */
    private String billSource;

    /** The business system told when the bill fails its checks. */
    private String systemCode;

    private String userId;

    private BillVo bill;

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BillVo getBill() {
        return bill;
    }

    public void setBill(BillVo bill) {
        this.bill = bill;
    }
}
