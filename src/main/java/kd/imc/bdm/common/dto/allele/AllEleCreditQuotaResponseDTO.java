package kd.imc.bdm.common.dto.allele;

import java.math.BigDecimal;

/**
 * The credit quota of a tax number: the total granted and what is still available.
 */
public class AllEleCreditQuotaResponseDTO {

    private BigDecimal totalVolume;

    private BigDecimal availableVolume;

    public BigDecimal getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(BigDecimal totalVolume) {
        this.totalVolume = totalVolume;
    }

    public BigDecimal getAvailableVolume() {
        return availableVolume;
    }

    public void setAvailableVolume(BigDecimal availableVolume) {
        this.availableVolume = availableVolume;
    }
}
