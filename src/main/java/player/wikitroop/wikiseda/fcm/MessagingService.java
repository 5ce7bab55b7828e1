/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * PlayerActivity when tapped. onMessageReceived passes the notification payload and the "object"
 * data entry to sendNotification. When that entry is non-empty JSON, sendNotification hands it to
 * getConstructedIntent, which attaches extras naming an artist, album or song. Every notification
 * uses request code and notification ID 2, so a new message replaces the one still shown.
 */
package player.wikitroop.wikiseda.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.Artist;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.JSONParser;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(MyApplication.getTag(), "From: " + remoteMessage.getFrom());
        // The "object" entry is null when the data payload lacks that key; sendNotification treats
        // null and empty alike through TextUtils.isEmpty.
        sendNotification(remoteMessage.getNotification(),
                remoteMessage.getData().get("object"));
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(RemoteMessage.Notification notification,String object ) {
        Intent intent = new Intent(this, PlayerActivity.class);

        if (!TextUtils.isEmpty(object)) {
            try {
                JSONObject objectJs = new JSONObject(object);
                // On a JSONException the plain PlayerActivity intent, with no extras, is still
                // used for the notification.
                intent = getConstructedIntent(intent, objectJs);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                2 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification != null ? notification.getTitle() : null)
                .setContentText(notification != null ? notification.getBody() : null)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Parses dataJs with JSONParser.parseDbObject and adds extras by concrete type: an Artist gets
     * its server id plus itself as a parcelable, an Album its id, and a Song is saved first so its
     * local db id can be passed. Any other result, including null, returns the intent unchanged.
     * The same intent object is filled and returned.
     */
    public static Intent getConstructedIntent(Intent intent, JSONObject dataJs) {
        DbObject object = JSONParser.parseDbObject(dataJs);
        if(object instanceof Artist) {
            intent.putExtra("artist_extra", object.getServerId());
            intent.putExtra("artist_parcel_extra", (Artist) object);
        } else if(object instanceof Album) {
            // AlbumFragment reads this id and, if no local row matches, converts it with
            // DbObject.getServerId before fetching the album from the server.
            intent.putExtra("album_extra", object.getId());
        } else if(object instanceof Song) {
            object.save(); // We save the item, if it isn't already, and retrieve the local db id
            intent.putExtra("song_extra", object.getId());
        }

        return intent;
    }
}
