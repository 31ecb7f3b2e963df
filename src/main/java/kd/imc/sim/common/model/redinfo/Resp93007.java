package kd.imc.sim.common.model.redinfo;

import java.util.List;

/**
 * The device's answer to a red information sheet download: how many sheets (zjls) and the sheets.
 */
public class Resp93007 {

    private int zjls;

    private List<Resp93007Hzxxb> hzxxb;

    public int getZjls() {
        return zjls;
    }

    public void setZjls(int zjls) {
        this.zjls = zjls;
    }

    public List<Resp93007Hzxxb> getHzxxb() {
        return hzxxb;
    }

    public void setHzxxb(List<Resp93007Hzxxb> hzxxb) {
        this.hzxxb = hzxxb;
    }
}
