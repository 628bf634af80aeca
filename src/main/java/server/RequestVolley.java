package server;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the requests to the back office at url. The body of the answer goes to
 * onSuccessResponse; no server, a bad url or an HTTP error go to onErrorResponse.
 */
public class RequestVolley {

    private String url;

    public RequestVolley(String url) {
        this.url = url;
    }

    public Request<String> getRequest(final VolleyCallback callback) {
        return new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccessResponse(response);
            }
        }, errorListener(callback));
    }

    /**
     * POST com corpo form-urlencoded: key=data&function=function (ex.: order=<json>&function=addOrder).
     */
    public Request<String> postRequest(final String data, final String key, final String function, final VolleyCallback callback) {
        return new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccessResponse(response);
            }
        }, errorListener(callback)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(key, data);
                params.put("function", function);
                return params;
            }
        };
    }

    private Response.ErrorListener errorListener(final VolleyCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onErrorResponse();
            }
        };
    }
}
