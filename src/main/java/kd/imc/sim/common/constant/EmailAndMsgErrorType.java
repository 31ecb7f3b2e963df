package kd.imc.sim.common.constant;

/**
 * Outcomes of resending invoices by mail and SMS: codes of the whole request, reasons an invoice is
 * not resent, and (by the phone flag followed by the mail flag, 1 sent, 0 failed) what was sent.
 */
public enum EmailAndMsgErrorType {

    SUCCESS("0000", "成功"),

    DEFEAT("0001", "失败"),

    ERRORREQUESTPARAMS("0002", "请求参数不正确"),

    NOTFINDIMCINOVICE("0003", "未找到发票"),

    EMAILNUMOUT("0004", "邮箱个数不能超过3个"),

    PHONENUMOUT("0005", "手机号码不正确"),

    EMAILSTYLEERROR("0006", "邮箱格式不正确"),

    UNELCINVOICE("0007", "非数电发票不能重发"),

    UNBLUEINVOICE("0008", "红票不能重发"),

    UNNORINVOICE("0009", "非正常状态的发票不能重发"),

    ISIMPORTEXCEL("0010", "导入的发票不能重发"),

    ISDOWNLOAD("0011", "下载的发票不能重发"),

    ISFROMAWS("0012", "同步的发票不能重发"),

    ISDATASYNC("0013", "数据同步的发票不能重发"),

    NOURLINOVICE("0014", "发票没有版式文件"),

    SENT("1", "发送成功"),

    NOT_SENT("0", "发送失败"),

    BOTH_SENT("11", "短信邮件发送成功"),

    PHONE_SENT_MAIL_FAILED("10", "短信发送成功，邮件发送失败"),

    PHONE_FAILED_MAIL_SENT("01", "短信发送失败，邮件发送成功"),

    BOTH_FAILED("00", "短信邮件发送失败");

    private final String code;

    private final String name;

    EmailAndMsgErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The name of the outcome with the code; empty for none. */
    public static String getName(String code) {
        for (EmailAndMsgErrorType type : values()) {
            if (type.code.equals(code)) {
                return type.name;
            }
        }
        return "";
    }
}
