/*
 * Static checks used to validate open API input, each working on the values passed in. Most return
 * a boolean, but the sense varies: some return true for a value that passes, others return true
 * for a value that breaks a limit, so read each method's return note before negating it.
 * checkDevNo alone touches the database and returns a VerifyResult carrying an error code and
 * message. The only shared state is the two constants.
 */
package kd.imc.sim.formplugin.openapi.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础校验
 */
public class BaseCheckService {

    private static final String ZORE = "0";

    private static final int CODE_LIMIT = 32;

    /**
     *
     * @param num 数
     * @return true需要处理
     */
    public static boolean checkStringNotZore(String num){
        // Null and empty both yield false, so only a present value other than exactly "0" returns
        // true; "00" or " 0" also return true.
        return StringUtils.isNotEmpty(num) && !ZORE.equals(num);
    }

    /**
     * 企业应用编码
     *
     * @param code 编码
     * @return true通过校验
     */
    public static boolean checkCodeLen(String code){
        // A code of 1 to 32 characters passes; null, empty and 33 characters all fail.
        return StringUtils.isNotEmpty(code) && code.length() <= CODE_LIMIT;
    }
    /**
     * 社会信息代码
     *
     * @param len 长度
     * @return true 超过最大长度
     */
    public static boolean checkLength(int len){
        // The limit is inclusive: 50 returns false and 51 returns true.
        return len > 50;
    }

    /**
     * 含税标识
     *
     * @param num 标识
     * @return true 既不是0也不是1
     */
    public static boolean isNotOneOrZore(int num){
        return 0 != num && 1 != num;
    }

    public static boolean checkInvoiceType(String type){
        // Matching is exact and case-sensitive against six codes, so "08XDP" or " 004" fail, as do
        // null and empty.
        return StringUtils.isNotEmpty(type)
                && ("004".equals(type)
                || "007".equals(type)
                || "026".equals(type)
                || "028".equals(type)
                || "08xdp".equals(type)
                || "10xdp".equals(type));
    }

    /**
     * 名称长度
     *
     * @param name 名字
     * @return true 超过最大长度
     */
    public static boolean checkNameLen(String name){
        // An empty or null name counts as within the limit; a name of 17 characters returns true.
        return !StringUtils.isEmpty(name) && name.length() > 16;
    }

    /**
     * 按照发票种类代码判断期是否是自然人
     *
     * @param type 购方识别表示
     * @param invoiceType 发票类型代码
     * @return true 是自然人
     */
    public static boolean isPerson(int type,String invoiceType){
        // A type of 1 counts as a person only for codes 004 and 028; any other invoice code
        // returns false.
        return  1 == type && ("004".equals(invoiceType) || "028".equals(invoiceType));
    }

    /**
     * 校验设备和组织id
     *
     * @param deviceNo 设备编号
     * @param taxNo 税号
     * @return 校验结果
     */
    public static VerifyResult checkDevNo(String deviceNo, String taxNo){
        // Only lengths 10, 12, 14 and 20 are allowed, and the length is checked before the query
        // so a bad number never reaches the database.
        if (deviceNo.length() != 12 && deviceNo.length() != 20 && deviceNo.length() != 14 && deviceNo.length() != 10){
            return VerifyResult.error(
                    ApiErrCodeEnum.INVOICE_OPEN_DEVLEN.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_DEVLEN.getMsg()
            );
        }
        // A row must match the device number, the enterprise tax number and an authstatus of "1";
        // queryOne gives null when nothing matches.
        QFilter filter = new QFilter("equipmentno","=",deviceNo);
        filter.and("epinfo.number","=",taxNo);
        filter.and("authstatus","=","1");
        DynamicObject dev = QueryServiceHelper.queryOne("bdm_tax_equipment", "id,disen", filter.toArray());
        if (null == dev){
            return VerifyResult.error(
                    ApiErrCodeEnum.INVOICE_DEV_NOTFIND.getCode(),
                    ApiErrCodeEnum.INVOICE_DEV_NOTFIND.getMsg()
            );
        }
        // 启用特征
        if ("0".equalsIgnoreCase(dev.getString("disen"))){
            return VerifyResult.error(
                    ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(),
                    ApiErrCodeEnum.INVOICE_DEV_DISABLE.getMsg()
            );
        }
        return VerifyResult.succeed();
    }

}
