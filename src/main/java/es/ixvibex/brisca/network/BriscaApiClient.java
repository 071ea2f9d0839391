package es.ixvibex.brisca.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.CustomApplication;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The one HTTP client of the app. It keeps the server's session cookie, since most calls send no
 * user and the server knows the user by that cookie.
 */
public class BriscaApiClient {

  private static BriscaApiClient instance;

  private final AsyncHttpClient client = new AsyncHttpClient();

  private BriscaApiClient() {
    client.setCookieStore(new BasicCookieStore());
  }

  public static synchronized BriscaApiClient getInstance() {
    if (instance == null) {
      instance = new BriscaApiClient();
    }
    return instance;
  }

  public void get(String path, RequestParams params, AsyncHttpResponseHandler handler) {
    client.get(CustomApplication.host + path, params, handler);
  }

  public void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
    client.post(CustomApplication.host + path, params, handler);
  }
}
