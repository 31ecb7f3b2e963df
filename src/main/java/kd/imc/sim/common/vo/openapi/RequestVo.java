package kd.imc.sim.common.vo.openapi;

/**
 * An open-API request: the calling business system, the interface it calls and the request body
 * (JSON text) that the service parses.
 */
public class RequestVo {

    private String businessSystemCode;

    private String interfaceCode;

    private String data;

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
