/*
 * Callback whose success and failure handlers both do nothing, discarding any result or error.
 */
package nl.sybelix.common.api;

public class EmptyCallback<T> extends ApiCallback<T> {
    @Override
    public void onFailure(Throwable t) {
        //Nothing
    }

    @Override
    public void onSuccess(T data) {
        //Nothing
    }
}
