/*
 * Checks CheckInvoiceOpenService.checkInvoiceVo on invoices built by two helpers: a valid invoice
 * comes back filled in, and each bad field yields its own message. line builds one detail line
 * from name, revenue code, amount and rate. invoice wraps lines in a type-007 header with seller,
 * buyer and drawer set.
 */
package kd.imc.sim.formplugin.openapi.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;

class CheckInvoiceOpenServiceTest {

    private static InvoiceDetailVo line(String name, String revenueCode, String amount, String taxRate) {
        InvoiceDetailVo line = new InvoiceDetailVo();
        line.setGoodsName(name);
        line.setRevenueCode(revenueCode);
        line.setAmount(new BigDecimal(amount));
        line.setTaxRate(taxRate);
        return line;
    }

    private static InvoiceVo invoice(InvoiceDetailVo... lines) {
        InvoiceVo invoice = new InvoiceVo();
        invoice.setSellerTaxpayerId("91510100MA4FAKE07T");
        invoice.setInvoiceType("007");
        invoice.setBuyerName("示例买方");
        invoice.setDrawer("张三");
        // The lines are wrapped in an ArrayList, because List.of alone gives an unmodifiable list.
        invoice.setInvoiceDetail(new ArrayList<>(List.of(lines)));
        return invoice;
    }

    @Test
    void aBlueInvoiceIsCheckedAndFilled() {
        // The two lines give their rates in different forms, "13%" and "0.06", and both are
        // accepted.
        InvoiceVo invoice = invoice(line("笔记本电脑", "1090511030000000000", "3000", "13%"), line("开发", "3040201000000000000", "200", "0.06"));
        VerifyResult result = CheckInvoiceOpenService.checkInvoiceVo(invoice);
        assertTrue(result.isSucceed(), result.getDesc());
        // The device number and seller name are not set by invoice(); the check fills them in from
        // the seller tax id.
        assertEquals("661100000002", invoice.getDeviceNo());
        assertEquals("成都示例信息有限公司", invoice.getSellerName());
        // The goods name gains a category prefix taken from the revenue code.
        assertEquals("*计算机*笔记本电脑", invoice.getInvoiceDetail().get(0).getGoodsName());
        // "13%" is normalised to "0.13".
        assertEquals("0.13", invoice.getInvoiceDetail().get(0).getTaxRate());
        // The tax is 3000 × 0.13 = 390 plus 200 × 0.06 = 12, giving 402.00; adding the net 3200
        // gives 3602.00.
        assertEquals("402.00", invoice.getTotalTaxAmount().toPlainString());
        assertEquals("3602.00", invoice.getIncludeTaxAmount().toPlainString());
    }

    @Test
    void linesAndBuyerAreChecked() {
        // A rate of "7" on the second line is refused, and the message counts lines from 1.
        assertEquals("第2行商品明细，商品税率不合法", CheckInvoiceOpenService.checkInvoiceVo(
                invoice(line("a", "1090511030000000000", "100", "0.13"), line("b", "1090511030000000000", "100", "7"))).getDesc());
        InvoiceVo noBuyer = invoice(line("a", "1090511030000000000", "100", "0.13"));
        noBuyer.setBuyerName("");
        assertEquals("购方名称不能为空", CheckInvoiceOpenService.checkInvoiceVo(noBuyer).getDesc());
        InvoiceVo badFlags = invoice(line("a", "1090511030000000000", "100", "0.13"));
        badFlags.setIncludeTaxFlag(2);
        assertEquals("含税标志不合法", CheckInvoiceOpenService.checkInvoiceVo(badFlags).getDesc());
        // includeTaxFlag is still 2 here, yet the message names the invoice property, so the
        // property check runs first.
        badFlags.setInvoiceProperty(5);
        assertEquals("发票性质不合法", CheckInvoiceOpenService.checkInvoiceVo(badFlags).getDesc());
        InvoiceDetailVo notNumber = line("a", "1090511030000000000", "100", "0.13");
        notNumber.setRemainQuantity("abc");
        VerifyResult result = CheckInvoiceOpenService.checkInvoiceVo(invoice(notNumber));
        // A non-numeric remaining quantity is reported with code 9999 and the offending text.
        assertEquals("9999", result.getCode());
        assertEquals("第1行明细剩余可开数量abc不是数字", result.getDesc());
    }
}
