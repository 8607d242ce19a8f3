/*
 * An AppError whose message code is always the fixed string network_error.
 */
package unnamed;

public final class NetworkErrorException extends AppError {
    public NetworkErrorException() {
        super("network_error");
    }
}
