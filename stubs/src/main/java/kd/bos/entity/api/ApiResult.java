// Stand-in for the host platform's service result: the data of a success.
package kd.bos.entity.api;

public class ApiResult {
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.data = data;
        return result;
    }

    public Object getData() {
        return data;
    }
}
