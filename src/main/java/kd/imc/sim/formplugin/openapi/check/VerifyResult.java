package kd.imc.sim.formplugin.openapi.check;

/**
 * The outcome of a check: passed (with what it worked out), or failed with an error code and its description.
 */
public class VerifyResult {

    private final boolean succeed;

    private final String code;

    private String desc;

    private Object data;

    private VerifyResult(boolean succeed, String code, String desc) {
        this.succeed = succeed;
        this.code = code;
        this.desc = desc;
    }

    public static VerifyResult succeed() {
        return new VerifyResult(true, "0", "");
    }

    /** Passed, with what the check worked out. */
    public static VerifyResult succeed(Object data) {
        VerifyResult result = succeed();
        result.data = data;
        return result;
    }

    public static VerifyResult error(String code, String desc) {
        return new VerifyResult(false, code, desc);
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Object getData() {
        return data;
    }
}
