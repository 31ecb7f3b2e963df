package kd.imc.bdm.common.dto.allele;

/**
 * The login state of a tax number on the all-electronic tax platform. etaxAccountType is -1 while
 * the account is not logged in; needAuth tells that an identity authentication is still due.
 */
public class AllEleLoginResponseDTO {

    private String loginType;

    private Boolean needAuth;

    private String loginWebUrl;

    private Integer etaxAccountType;

    private String companyName;

    private String taxNo;

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public Boolean getNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(Boolean needAuth) {
        this.needAuth = needAuth;
    }

    public String getLoginWebUrl() {
        return loginWebUrl;
    }

    public void setLoginWebUrl(String loginWebUrl) {
        this.loginWebUrl = loginWebUrl;
    }

    public Integer getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(Integer etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
