// Stand-in for the ERP platform host: the outcome of an operation, with its error messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }
}
