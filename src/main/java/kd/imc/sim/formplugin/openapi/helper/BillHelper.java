/*
 * Finds the invoices linked to a bill number. It reads rows from sim_bill_inv_relation, collects
 * their target ids, optionally narrows them to one organization found in bdm_org by number, and
 * loads full sim_vatinvoice records. Failures are thrown as MsgException with a localized message
 * rather than returned.
 */
package kd.imc.sim.formplugin.openapi.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

public class BillHelper {
    /**
     * 通过单据编号查询所关联的发票
     *
     * @param billNo 单据编号
     * @param orgCode 组织编码，可为空
     * @return 关联的发票
     */
    public static List<DynamicObject> getInvoiceListByBillNo(String billNo, String orgCode) {
        QFilter filter = new QFilter("sbillno", "=", billNo);
        DynamicObject[] relationObjs = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                String.join(",", "sbillid", "tbillid"),
                filter.toArray());
        // Having no relation rows is an error even when no orgCode is given.
        if (relationObjs.length == 0) {
            throw new MsgException(
                    String.format(ResManager.loadKDString("单据编号%s无已开具发票", "BillHelper_0",
                            "imc-sim-webapi", new Object[0]), billNo));
        }
        // Several relation rows can point to the same invoice, so ids are made distinct before the
        // "in" filter.
        List<Long> invIdList = Stream.of(relationObjs).map(o -> o.getLong("tbillid")).distinct()
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", invIdList);
        // A blank orgCode skips the organization filter; an orgCode with no matching organization
        // throws.
        if (!StringUtils.isBlank(orgCode)) {
            QFilter orgQFilter = new QFilter("number", "=", orgCode);
            DynamicObject orgDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_org",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_org"), orgQFilter.toArray());
            if (orgDynamicObject == null) {
                throw new MsgException(ResManager.loadKDString("orgCode不存在组织信息",
                        "BillHelper_1", "imc-sim-webapi", new Object[0]));
            }
            qFilter.and("orgid", "=", orgDynamicObject.get("id"));
        }
        DynamicObject[] invObjList = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                qFilter.toArray());
        // An empty result only throws when an orgCode was given; without one an empty list is
        // returned.
        if (invObjList.length == 0 && !StringUtils.isBlank(orgCode)) {
            throw new MsgException(String.format(ResManager.loadKDString(
                    "单据编号%1$s，在 orgCode %2$s中不存在", "BillHelper_3",
                    "imc-sim-webapi", new Object[0]), billNo, orgCode));
        }
        // Arrays.asList returns a fixed-size list backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(invObjList);
    }
}
