package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Tips shown to the caller; %s stands for the tax number.
 */
public class ShowTipsConstant {

    public static final String TAXNO_UN_AUTH = ResManager.loadKDString("税号%s未开通数电开票权限，请检查企业信息", "ShowTipsConstant_0", "imc-bdm-common");
}
