package es.ixvibex.brisca.network;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A JSON handler whose failures all reach onFailure(int, Header[], String, Throwable). The library
 * sends a failure with no body (no network, a timeout) or with a JSON object body to another
 * variant, which by default only logs.
 */
public class BriscaResponseHandler extends JsonHttpResponseHandler {

  @Override
  public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
    onFailure(statusCode, headers, String.valueOf(res), t);
  }
}
