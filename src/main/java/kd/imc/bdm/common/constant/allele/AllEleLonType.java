package kd.imc.bdm.common.constant.allele;

/**
 * Login types of the all-electronic tax platform.
 */
public class AllEleLonType {

    /** The platform logs the account in by itself. */
    public static final String AUTO_LOGIN = "1";
}
