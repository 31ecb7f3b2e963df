/*
 * Holds one downloaded red information sheet with its header values and its lines, as plain
 * mutable fields with no checks. A list of these sits under hzxxb in Resp93007, and each one
 * carries its own Resp93007Fyxm lines in fyxm.
 */
package kd.imc.sim.common.model.redinfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * One downloaded red information sheet: serial number (sqdh), sheet number (xxbbh), status and its text, original invoice code and number, seller, buyer, invoice type, totals, main tax rate (zhsj), apply date, applicant tax number and lines (fyxm).
 */
public class Resp93007Hzxxb {

    /**
     * Two separate identifiers are kept, the serial number and the sheet number, and either may be
     * null when the reply omits it.
     */
    private String sqdh;

    private String xxbbh;

    /**
     * The status code and its text are stored side by side; nothing here keeps them consistent
     * with each other.
     */
    private String xxbzt;

    private String ztms;

    /**
     * Code and number of the invoice being reversed; both are plain text, and a blank code is kept
     * as it arrives.
     */
    private String fpdm;

    private String fphm;

    private String xfmc;

    private String xfsh;

    private String gfmc;

    private String gfsh;

    private String invoicetype;

    /**
     * Totals are BigDecimal values. This class does not check that the lines in fyxm add up to
     * hjje and hjse.
     */
    private BigDecimal hjje;

    private BigDecimal hjse;

    /**
     * Held as text rather than as a number, unlike the totals.
     */
    private String zhsj;

    /**
     * A mutable java.util.Date. The getter returns this same instance, so changing the returned
     * object changes the sheet.
     */
    private Date date;

    private String sqfsh;

    /**
     * Null until set. The getter hands out the list itself, so edits made by a caller show here as
     * well.
     */
    private List<Resp93007Fyxm> fyxm;

    public String getSqdh() {
        return sqdh;
    }

    public void setSqdh(String sqdh) {
        this.sqdh = sqdh;
    }

    public String getXxbbh() {
        return xxbbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public String getXxbzt() {
        return xxbzt;
    }

    public void setXxbzt(String xxbzt) {
        this.xxbzt = xxbzt;
    }

    public String getZtms() {
        return ztms;
    }

    public void setZtms(String ztms) {
        this.ztms = ztms;
    }

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getXfmc() {
        return xfmc;
    }

    public void setXfmc(String xfmc) {
        this.xfmc = xfmc;
    }

    public String getXfsh() {
        return xfsh;
    }

    public void setXfsh(String xfsh) {
        this.xfsh = xfsh;
    }

    public String getGfmc() {
        return gfmc;
    }

    public void setGfmc(String gfmc) {
        this.gfmc = gfmc;
    }

    public String getGfsh() {
        return gfsh;
    }

    public void setGfsh(String gfsh) {
        this.gfsh = gfsh;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    public String getZhsj() {
        return zhsj;
    }

    public void setZhsj(String zhsj) {
        this.zhsj = zhsj;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSqfsh() {
        return sqfsh;
    }

    public void setSqfsh(String sqfsh) {
        this.sqfsh = sqfsh;
    }

    /**
     * May be null, since nothing initialises the list.
     */
    public List<Resp93007Fyxm> getFyxm() {
        return fyxm;
    }

    public void setFyxm(List<Resp93007Fyxm> fyxm) {
        this.fyxm = fyxm;
    }
}
