/*
 * Stand-in for the Mob SMS SDK (not served here). getVerificationCode asks the app's own backend
 * (HttpConstants.BASE_URL + "sms/send", form fields zone and phone) to issue a code for the
 * phone; the backend prints the code as the SMS the user would get and checks it at
 * register/reset. The outcome goes to every registered EventHandler, on OkHttp's thread.
 */
package cn.smssdk;

import com.alberia.marathon.request.HttpConstants;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    /**
     * No call in this stub raises this event, since it has no submitVerificationCode, which the
     * SDK offers for checking a code.
     */
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new ArrayList<>();
    private static OkHttpClient client;

    public static void registerEventHandler(EventHandler handler) {
        synchronized (handlers) {
            if (handler != null && !handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    public static void getVerificationCode(String zone, String phone) {
        FormBody body = new FormBody.Builder()
                .add("zone", zone == null ? "" : zone)
                .add("phone", phone == null ? "" : phone)
                .build();
        Request request = new Request.Builder().url(HttpConstants.BASE_URL + "sms/send").post(body).build();
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyHandlers(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject answer = new JSONObject(response.body().string());
                    int ret = answer.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        notifyHandlers(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
                    } else {
                        JSONObject error = new JSONObject();
                        error.put("status", ret);
                        error.put("detail", answer.optString("errDesc"));
                        notifyHandlers(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, error.toString());
                    }
                } catch (Exception e) {
                    notifyHandlers(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static void notifyHandlers(int event, int result, Object data) {
        List<EventHandler> copy;
        synchronized (handlers) {
            copy = new ArrayList<>(handlers);
        }
        for (EventHandler handler : copy) {
            handler.afterEvent(event, result, data);
        }
    }
}
