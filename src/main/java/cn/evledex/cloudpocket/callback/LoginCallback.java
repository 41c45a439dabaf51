/*
 * Receives the outcome of a login request: a response string on success, or an error type with its
 * message.
 */
package cn.evledex.cloudpocket.callback;

public interface LoginCallback {
    
    void onSuccess(String response);
     
    void onError(String errorType, String errorMsg);
}
