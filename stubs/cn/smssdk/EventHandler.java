/*
 * Stand-in for the Mob SMS SDK's EventHandler (not served here): told the outcome of each SMSSDK
 * request, on a background thread.
 */
package cn.smssdk;

public class EventHandler {

    /**
     * @param event  SMSSDK.EVENT_GET_VERIFICATION_CODE
     * @param result SMSSDK.RESULT_COMPLETE (data: Boolean.FALSE, the code was sent and no smart
     *               verification took place) or SMSSDK.RESULT_ERROR (data: a JSON String
     *               {"status":ret,"detail":errDesc} when the server refused, the Throwable when
     *               it could not be reached or answered nonsense)
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
