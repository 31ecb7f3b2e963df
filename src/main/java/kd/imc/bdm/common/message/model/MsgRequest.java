package kd.imc.bdm.common.message.model;

/**
 * A request to the message centre: who sends it (identifytype), what is asked (msgType) and its data.
 */
public class MsgRequest {

    private String identifytype;

    private String msgType;

    private Object reqData;

    public String getIdentifytype() {
        return identifytype;
    }

    public void setIdentifytype(String identifytype) {
        this.identifytype = identifytype;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public Object getReqData() {
        return reqData;
    }

    public void setReqData(Object reqData) {
        this.reqData = reqData;
    }
}
