package kd.imc.sim.common.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Checks that an invoice holds what issuing needs.
 */
public class InvoiceCheckService {

    /**
     * The missing fields, joined with "；", or null when none is missing. The header always needs
     * its serial number, seller, buyer name and type; checkItems asks for at least one line, each
     * with name and tax rate; checkBuyerTaxNo asks for the buyer's tax number too.
     */
    public static String checkParams(DynamicObject invoice, boolean checkItems, boolean checkBuyerTaxNo) {
        List<String> errors = new ArrayList<>();
        String[][] required = {{"billno", "流水号"}, {"salertaxno", "销方税号"}, {"salername", "销方名称"},
                {"buyername", "购方名称"}, {"invoicetype", "发票种类"}, {"buyertaxno", "购方税号"}};
        for (String[] field : required) {
            if (StringUtils.isBlank(invoice.getString(field[0])) && (checkBuyerTaxNo || !"buyertaxno".equals(field[0]))) {
                errors.add(String.format(ResManager.loadKDString("%s不能为空", "InvoiceCheckService_0", "imc-sim-common"), field[1]));
            }
        }
        if (checkItems && invoice.getDynamicObjectCollection("items").isEmpty()) {
            errors.add(ResManager.loadKDString("发票明细不能为空", "InvoiceCheckService_1", "imc-sim-common"));
        }
        for (int i = 0; checkItems && i < invoice.getDynamicObjectCollection("items").size(); i++) {
            DynamicObject item = invoice.getDynamicObjectCollection("items").get(i);
            if (StringUtils.isBlank(item.getString("goodsname")) || StringUtils.isBlank(item.getString("taxrate"))) {
                errors.add(String.format(ResManager.loadKDString("第%d行商品名称和税率不能为空", "InvoiceCheckService_2", "imc-sim-common"), i + 1));
            }
        }
        return errors.isEmpty() ? null : String.join("；", errors);
    }
}
