package es.ixvibex.brisca.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import es.ixvibex.brisca.CustomApplication;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that shows an image downloaded from the game server.
 */
public class WebImageView extends ImageView {

  /** Full address of the image last asked for, or null. */
  public String url;

  public WebImageView(Context context) {
    super(context);
  }

  public WebImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WebImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /** Downloads the image at the server path and shows it, unless another was asked for since. */
  public void loadImage(String path) {
    final String address = CustomApplication.host + path;
    url = address;
    new Thread(new Runnable() {
      @Override
      public void run() {
        try (InputStream input = new URL(address).openStream()) {
          final Bitmap bitmap = BitmapFactory.decodeStream(input);
          post(new Runnable() {
            @Override
            public void run() {
              if (bitmap != null && address.equals(url)) {
                setImageBitmap(bitmap);
              }
            }
          });
        } catch (Exception e) {
          Log.d("DEBUG", "Image not loaded: " + address, e);
        }
      }
    }).start();
  }
}
