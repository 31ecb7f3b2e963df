/*
 * Holds one bill and its lines as plain values: most fields carry a DynamicField naming the bill
 * or line field they belong in, and items nests Item objects mapped the same way. Six header
 * fields carry no mapping, and all six are strings; the two header amounts and every numeric line
 * value are BigDecimal.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.util.DynamicField;

/**
 * A red-confirmation bill as the tax platform keeps it (the bill a seller applies with, too); DynamicField names the bill field each value is kept in.
 */
public class RedConfirmDetailResponse {

    /**
     * Kept in govuuid; this is the value RedConfirmDetailRequest asks for a bill by.
     */
    @DynamicField("govuuid")
    private String uuid;

    /**
     * Kept in the bill's number field.
     */
    @DynamicField("number")
    private String hzfpxxqrdbh;

    /**
     * Kept in enteridentity.
     */
    @DynamicField("enteridentity")
    private String lrfsf;

    /**
     * The seller's tax number and name go to salertaxno and salername.
     */
    @DynamicField("salertaxno")
    private String xsfnsrsbh;

    @DynamicField("salername")
    private String xsfmc;

    /**
     * The buyer's tax number and name go to buyertaxno and buyername.
     */
    @DynamicField("buyertaxno")
    private String gmfnsrsbh;

    @DynamicField("buyername")
    private String gmfmc;

    /**
     * Kept in originalinvoiceno, the same field name a red invoice uses when
     * ElectInvoiceUploadService finds its blue invoice by number.
     */
    @DynamicField("originalinvoiceno")
    private String lzfphm;

    /**
     * lzkprq, lzfppzDm and lzfpTdyslxDm have no DynamicField, so no bill field is named for them.
     */
    private String lzkprq;

    private String lzfppzDm;

    private String lzfpTdyslxDm;

    /**
     * hzcxje and hzcxse go to invoiceamount and totaltax; BigDecimal keeps the platform's digits
     * and scale as given.
     */
    @DynamicField("invoiceamount")
    private BigDecimal hzcxje;

    @DynamicField("totaltax")
    private BigDecimal hzcxse;

    /**
     * Kept in redreason.
     */
    @DynamicField("redreason")
    private String chyyDm;

    /**
     * Kept in confirmstatus; RedConfirmDownloadHeadItem carries a field of the same name.
     */
    @DynamicField("confirmstatus")
    private String hzqrxxztDm;

    /**
     * No DynamicField, so no bill field is named for it.
     */
    private String ykjhzfpbz;

    /**
     * Kept in invoiceno, the field ElectInvoiceUploadService fills on a red-confirmation bill once
     * the red invoice is issued.
     */
    @DynamicField("invoiceno")
    private String hzfphm;

    /**
     * lrrq and qrrq have no DynamicField and stay strings, with no parsing here.
     */
    private String lrrq;

    private String qrrq;

    /**
     * Mapped to the bill's items entry; null until set, not an empty list.
     */
    @DynamicField("items")
    private List<Item> items;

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

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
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

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public String getLzfpTdyslxDm() {
        return lzfpTdyslxDm;
    }

    public void setLzfpTdyslxDm(String lzfpTdyslxDm) {
        this.lzfpTdyslxDm = lzfpTdyslxDm;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getChyyDm() {
        return chyyDm;
    }

    public void setChyyDm(String chyyDm) {
        this.chyyDm = chyyDm;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getYkjhzfpbz() {
        return ykjhzfpbz;
    }

    public void setYkjhzfpbz(String ykjhzfpbz) {
        this.ykjhzfpbz = ykjhzfpbz;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public void setHzfphm(String hzfphm) {
        this.hzfphm = hzfphm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

    public String getQrrq() {
        return qrrq;
    }

    public void setQrrq(String qrrq) {
        this.qrrq = qrrq;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /** One line of the bill: the blue line it reds (lzmxxh), goods, tax code, quantity, price, amount, rate and tax. */
    public static class Item {

        /**
         * Kept in originseq.
         */
        @DynamicField("originseq")
        private String lzmxxh;

        /**
         * Name, code, specification and unit go to goodsname, goodscode, specification and unit.
         */
        @DynamicField("goodsname")
        private String xmmc;

        @DynamicField("goodscode")
        private String sphfwssflhbbm;

        @DynamicField("specification")
        private String ggxh;

        @DynamicField("unit")
        private String dw;

        /**
         * Quantity and unit price go to num and unitprice.
         */
        @DynamicField("num")
        private BigDecimal fpspsl;

        @DynamicField("unitprice")
        private BigDecimal fpspdj;

        /**
         * Amount, rate and tax go to amount, taxrate and tax, all as BigDecimal.
         */
        @DynamicField("amount")
        private BigDecimal je;

        @DynamicField("taxrate")
        private BigDecimal sl;

        @DynamicField("tax")
        private BigDecimal se;

        public String getLzmxxh() {
            return lzmxxh;
        }

        public void setLzmxxh(String lzmxxh) {
            this.lzmxxh = lzmxxh;
        }

        public String getXmmc() {
            return xmmc;
        }

        public void setXmmc(String xmmc) {
            this.xmmc = xmmc;
        }

        public String getSphfwssflhbbm() {
            return sphfwssflhbbm;
        }

        public void setSphfwssflhbbm(String sphfwssflhbbm) {
            this.sphfwssflhbbm = sphfwssflhbbm;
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

        public BigDecimal getFpspsl() {
            return fpspsl;
        }

        public void setFpspsl(BigDecimal fpspsl) {
            this.fpspsl = fpspsl;
        }

        public BigDecimal getFpspdj() {
            return fpspdj;
        }

        public void setFpspdj(BigDecimal fpspdj) {
            this.fpspdj = fpspdj;
        }

        public BigDecimal getJe() {
            return je;
        }

        public void setJe(BigDecimal je) {
            this.je = je;
        }

        public BigDecimal getSl() {
            return sl;
        }

        public void setSl(BigDecimal sl) {
            this.sl = sl;
        }

        public BigDecimal getSe() {
            return se;
        }

        public void setSe(BigDecimal se) {
            this.se = se;
        }
    }
}
