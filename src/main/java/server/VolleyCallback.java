package server;

/**
 * Answer of a request made through RequestVolley: the response body, or a failure of any kind.
 */
public interface VolleyCallback {

    void onSuccessResponse(String result);

    void onErrorResponse();
}
