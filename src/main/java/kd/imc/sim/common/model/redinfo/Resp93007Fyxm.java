/*
 * Holds one line of a downloaded red information sheet as plain mutable fields with getters and
 * setters and no checks of its own; Resp93007Hzxxb keeps a list of these under fyxm.
 */
package kd.imc.sim.common.model.redinfo;

import java.math.BigDecimal;

/**
 * One line of a downloaded red information sheet: goods name, specification, unit, quantity, price, amount, rate, tax, tax code, policy content (zzstsgl), zero-rate flag (lslbs) and policy flag (yhzcbs).
 */
public class Resp93007Fyxm {

    private String spmc;

    private String ggxh;

    private String dw;

    /**
     * Quantity is held as text, not as a number, so any parsing or arithmetic on it is left to the
     * caller, and a blank or non-numeric value passes through unchanged.
     */
    private String spsl;

    /**
     * Price is text too, like spsl, with no format enforced here.
     */
    private String spdj;

    /**
     * Kept as a BigDecimal, unlike the text fields around it, so it can be summed exactly; it
     * stays null until set.
     */
    private BigDecimal je;

    /**
     * Held as text; no format is enforced here.
     */
    private String sl;

    /**
     * A BigDecimal like je, and null until set.
     */
    private BigDecimal se;

    private String spbm;

    private String zzstsgl;

    /**
     * Flags are free text; no set of allowed values is checked in this class.
     */
    private String lslbs;

    private String yhzcbs;

    public String getSpmc() {
        return spmc;
    }

    public void setSpmc(String spmc) {
        this.spmc = spmc;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }

    public String getSpsl() {
        return spsl;
    }

    public void setSpsl(String spsl) {
        this.spsl = spsl;
    }

    public String getSpdj() {
        return spdj;
    }

    public void setSpdj(String spdj) {
        this.spdj = spdj;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getZzstsgl() {
        return zzstsgl;
    }

    public void setZzstsgl(String zzstsgl) {
        this.zzstsgl = zzstsgl;
    }

    public String getLslbs() {
        return lslbs;
    }

    public void setLslbs(String lslbs) {
        this.lslbs = lslbs;
    }

    public String getYhzcbs() {
        return yhzcbs;
    }

    public void setYhzcbs(String yhzcbs) {
        this.yhzcbs = yhzcbs;
    }
}
