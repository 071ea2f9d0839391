/*
 * Lists the signed-in user's notifications fetched from the server and opens the related game when
 * a row is tapped. onCreate inflates the layout and looks up the list and the empty label, which
 * initComponents then uses. initComponents binds the adapter to the shared notifications list,
 * wires the help button, and either attempts one automatic login or requests
 * /api/get_notifications. The response handler refills that list in place, records the count in
 * CustomApplication.numNotifications, switches between the list and the empty label, and then
 * calls /api/update_activity.
 */
package es.ixvibex.brisca.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.CustomApplication;
import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.ui.WebImageView;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends BriscaActivity {
    NotificationsAdapter notificationsAdapter;
    ListView notificationList;
    TextView emptyListLabel;
    /**
     * Shared with the adapter, which holds this same ArrayList, so loadNotifications changes it in
     * place rather than replacing it; that way the list view sees the new entries.
     */
    ArrayList<JSONObject> notifications = new ArrayList<JSONObject>();
    String screenName;
    String accessToken;
    String accessTokenSecret;
    String regType;
    /**
     * Ensures tryAutomaticLogin is started at most once for this activity instance, even if
     * initComponents runs again while still logged out.
     */
    Boolean hasTriedLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        notificationList = findViewById(R.id.notificationList);
        emptyListLabel = findViewById(R.id.emptyListLabel);
    }

    @Override
    public void initComponents(){
        super.initComponents();

        this.notificationsAdapter = new NotificationsAdapter(this, R.layout.notification_cell, notifications);
        notificationList.setAdapter(notificationsAdapter);

        notificationList.setOnItemClickListener(notificationOnClick);

        Button helpButton = findViewById(R.id.helpButton);
        // Shows a fixed help dialog whose only button dismisses it.
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsActivity.this);
                builder.setTitle("Elgolico")
                        .setMessage(R.string.notification_help)
                        .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // While logged out, this call does not request any notifications, and the list keeps
        // whatever it already holds.
        if (!CustomApplication.loggedIn) {
            if(!hasTriedLogin){
                hasTriedLogin = true;
                tryAutomaticLogin();
            }
        } else {
            RequestParams params = new RequestParams();
            BriscaApiClient.getInstance().get("/api/get_notifications", params, loadNotifications);
        }
    }

    @Override
    public void setupActionBar(){
        super.setupActionBar();
        profileButton.setVisibility(View.GONE);

        // The login button is shown only while logged out, and the profile button is always hidden
        // on this screen.
        if(CustomApplication.loggedIn){
            loginButton.setVisibility(View.GONE);
        }else{
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads a JSON object shaped like {"status":"OK","notifications":[...]}, where each entry
     * carries the text, date, user_avatar, game_id and group_id strings used by the adapter and
     * the click listener.
     */
    JsonHttpResponseHandler loadNotifications = new JsonHttpResponseHandler(){
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable exception){
            notificationList.setVisibility(View.GONE);
            emptyListLabel.setVisibility(View.VISIBLE);
            Toast.makeText(NotificationsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response){
            try{
                // Three cases end the same way, with the list hidden, the empty label shown and
                // the same toast: a status other than OK, a missing notifications array, or any
                // other exception while reading the response.
                if(response.getString("status").equals("OK")){
                    JSONArray notificationsJson = (JSONArray)response.get("notifications");
                    notifications.clear();

                    for (int i = 0; i < notificationsJson.length(); i++){
                        notifications.add((JSONObject) notificationsJson.get(i));
                    }
                    // The global count is overwritten with the number of entries returned, so
                    // three entries set it to 3 whatever it held before.
                    CustomApplication.numNotifications = notificationsJson.length();
                    if(notifications.size() > 0){
                        notificationList.setVisibility(View.VISIBLE);
                        emptyListLabel.setVisibility(View.GONE);
                    }else{
                        notificationList.setVisibility(View.GONE);
                        emptyListLabel.setVisibility(View.VISIBLE);
                    }

                    RequestParams params = new RequestParams();
                    // Sent only after a successful load; its reply is ignored apart from logging
                    // failures.
                    BriscaApiClient.getInstance().get("/api/update_activity", params, loadActivity);
                }else{
                    notificationList.setVisibility(View.GONE);
                    emptyListLabel.setVisibility(View.VISIBLE);
                    Toast.makeText(NotificationsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                notificationList.setVisibility(View.GONE);
                emptyListLabel.setVisibility(View.VISIBLE);
                e.printStackTrace();
                Toast.makeText(NotificationsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
            ((NotificationsAdapter)notificationList.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Handler for /api/update_activity: success does nothing and failure only prints the stack
     * trace, so nothing on the screen depends on this call.
     */
    JsonHttpResponseHandler loadActivity = new JsonHttpResponseHandler(){
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable exception){
            exception.printStackTrace();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response){

        }
    };

    /**
     * Renders each JSONObject into a notification_cell view and reuses recycled views; getCount
     * reads the backing list directly, so the count always matches notifications.
     */
    private class NotificationsAdapter extends ArrayAdapter<JSONObject> {
        private ArrayList<JSONObject> items;

        public NotificationsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items){
            super(context, textViewResourceId, items);
            this.items = items;
        }
        @Override
        public int getCount(){
            return this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View notificationView = convertView;
            if (notificationView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                notificationView = layoutInflater.inflate(R.layout.notification_cell, null);
            }

            TextView text   = notificationView.findViewById(R.id.text);
            TextView date   = notificationView.findViewById(R.id.date);
            WebImageView icon = notificationView.findViewById(R.id.icon);
            if(position < items.size()){
                JSONObject notification =  items.get(position);
                try{
                    text.setText(notification.getString("text"));
                    date.setText(notification.getString("date"));
                    // Avatars are compared by full URL, CustomApplication.host plus the row's
                    // relative path, so a recycled cell already showing this avatar is left alone.
                    // Otherwise the cell is blanked with the empty drawable before loading, so the
                    // previous row's picture does not linger.
                    if(icon.url == null || icon.url != null && !icon.url.equals(CustomApplication.host + notification.getString("user_avatar"))){
                        icon.setImageDrawable(NotificationsActivity.this.getResources().getDrawable(R.drawable.empty));
                        icon.loadImage(notification.getString("user_avatar"));
                    }
                }catch(Exception e){
                    // Reached when the text, date or user_avatar key is missing; fields set before
                    // the failing key keep their new values, and later ones keep what the recycled
                    // view showed.
                    Toast.makeText(NotificationsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
                }
            }else{
                text.setText("No hay más notificaciones.");
                text.setTextColor(Color.GRAY);
            }
            return notificationView;
        }
    }

    /**
     * Opens HomeActivity for the tapped row with request code 0, and positions beyond the list are
     * ignored.
     */
    AdapterView.OnItemClickListener notificationOnClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                if(position < notifications.size()){
                    JSONObject notification = notifications.get(position);
                    Intent data = new Intent(NotificationsActivity.this, HomeActivity.class);
                    // If game_id or group_id is missing, getString throws before
                    // startActivityForResult, so nothing is opened and the toast is shown instead.
                    data.putExtra("game_id", notification.getString("game_id"));
                    data.putExtra("group_id", notification.getString("group_id"));
                    NotificationsActivity.this.startActivityForResult(data, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(NotificationsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
            }
        }
    };

}
