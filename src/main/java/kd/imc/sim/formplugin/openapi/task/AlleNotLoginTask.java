/*
 * A scheduled task that retries invoices held because their seller tax number was not logged in to
 * the all-electronic service. For each pending row it calls the login-check interface. When the
 * account type is 1 or 3 and no further authentication is needed, it caches the login data under a
 * key built from the tax number, deletes the pending row, loads the invoice with the row's order
 * number and issues it again. Rows that do not pass stay for the next run.
 */
package kd.imc.sim.formplugin.openapi.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.IssueInvoiceService;

public class AlleNotLoginTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AlleNotLoginTask.class);
    private static final String CACHE_KEY_ALLE_LOGIN = "cache_key_alle_login";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // A null filter loads every pending row, reading only the tax number and the order
            // number.
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("sim_alle_not_login_temp", "taxno,orderno", null);
            LOGGER.info("AlleNotLoginTask start size: " + dynamicObject.length);
            for (DynamicObject object : dynamicObject) {
                try {
                String taxNo = object.getString("taxno");
                // 调用登录检查接口
                AllEleResponseDTO<AllEleLoginResponseDTO> allEleLoginResponseDTO =
                        AllEleServiceHelper.eleLogin(taxNo, AllEleInterfaceTypeEnum.LOGIN_CHECK);
                if (allEleLoginResponseDTO.getSuccess()) {
                    // 放入登录信息
                    Integer etaxAccountType = allEleLoginResponseDTO.getData().getEtaxAccountType();
                    // Rows whose login check fails, whose account is of another type, or which
                    // still need authentication are left in the table untouched.
                    if ((etaxAccountType == 1 || etaxAccountType == 3) && !allEleLoginResponseDTO.getData().getNeedAuth()) {
                        // The cached entry has a lifetime of 600, after which a login check is
                        // needed again.
                        CacheHelper.put(CACHE_KEY_ALLE_LOGIN + taxNo,
                                SerializationUtils.toJsonString(allEleLoginResponseDTO.getData()), 600);
                        LOGGER.info("AlleNotLoginTask start invoice reIssue:" + object.getString("orderno"));
                        // 查询发票
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                                new QFilter("orderno", "=", object.getString("orderno")).toArray());
                        IssueInvoiceService.doIssueInvoice(invoice);
                        // 删除临时表数据: only once the invoice is reissued, so a failed row is retried on the next run
                        DeleteServiceHelper.delete("sim_alle_not_login_temp", new QFilter("id",
                                "=", object.getPkValue()).toArray());
                    }
                }
                } catch (Exception e) {
                    // A failing row is logged and left for the next run; the rows after it go on.
                    LOGGER.error("AlleNotLoginTask error", e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("AlleNotLoginTask error", e);
        }
    }

}
