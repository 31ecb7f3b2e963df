package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto;

import kd.imc.bdm.common.util.DynamicField;

/**
 * One link between bills (sim_bill_relation): from a source bill to its reverse bill (type 0) or
 * from a reverse bill to its reissue bill (type 1), within an organisation.
 */
public class ReverseBillRelationDTO {

    @DynamicField("sbillid")
    private Long sbillid;

    @DynamicField("tbillid")
    private Long tbillid;

    @DynamicField("org")
    private Long org;

    @DynamicField("relationtype")
    private String relationtype;

    public ReverseBillRelationDTO(Long sbillid, Long tbillid, long org, String relationtype) {
        this.sbillid = sbillid;
        this.tbillid = tbillid;
        this.org = org;
        this.relationtype = relationtype;
    }
}
