package kd.imc.bdm.common.dto;

/**
 * The answer of an issuing component (a device): success, its description, and the data.
 */
public class ComponentResponse<T> {

    private boolean sucess;

    private String description;

    private T data;

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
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
