package kd.imc.bdm.common.dto.allele;

/**
 * A reply of the all-electronic tax platform: whether it succeeded, its error code and
 * description, and the data of type T.
 */
public class AllEleResponseDTO<T> {

    private Boolean success;

    private String errorCode;

    private String description;

    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
