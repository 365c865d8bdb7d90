/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads "title"
 * and "body" from the data payload and serializes the whole payload to JSON. Only when both fields
 * are present does sendNotification post a notification; tapping it opens Game with that JSON in
 * the "data" extra. Messages missing either field are logged and go no further.
 */
package firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdevex.nk.Game;
import com.valdevex.nk.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage data of message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");

        // The full data map, including title and body, becomes the JSON passed to the game, e.g.
        // {"title":"Hi","body":"Sale","id":"7"}.
        JSONObject jsonObject = new JSONObject(remoteMessage.getData());
        final String jsonStr = jsonObject.toString();

        //如果title或body为null, 就不弹出通知
        if(null == title || null == body) {
            //只传递数据, 不弹出通知
        } else {
            sendNotification(title, body, jsonStr);
        }
    }

    private void sendNotification(String title, String content, String jsonStr) {
        Log.d(TAG, "title: " + title + ", content: " + content + ",jsonStr: " + jsonStr);

        // With CLEAR_TOP plus SINGLE_TOP, a Game already in the task has the activities above it
        // cleared and receives this intent through onNewIntent, instead of a second Game being
        // stacked.
        Intent intent = new Intent(this, Game.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("data", jsonStr);

        // Request code 0 is fixed, so every notification shares one PendingIntent.
        // FLAG_UPDATE_CURRENT puts the newest "data" extra into it, and FLAG_ONE_SHOT lets it fire
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.umeng_channel);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.push)//设置图标
                .setContentTitle(title)//设置标题
                .setContentText(content)//设置内容
                .setAutoCancel(true)//自动消失
                .setSound(defaultSoundUri)//声音
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0, a notification posted to a channel that does not exist is not shown,
        // so the channel with the same resource id is created before notify.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>> sendNotification 8.0 +");
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "notice", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed ID 0 means each new notification replaces the one still showing instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
