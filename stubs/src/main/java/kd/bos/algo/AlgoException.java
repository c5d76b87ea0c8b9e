// Stand-in for the host platform's data set error.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
