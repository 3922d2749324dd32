/*
 * Shows a system notification for a push message that arrives while the app is not in the
 * foreground. onMessageReceived validates the data map through DanooshPushMessage. It drops
 * repeats using delivery and day markers kept in DanooshPushPlugin's shared preferences. It then
 * picks a channel and fallback text by kind and attaches a tap intent that hands the raw payload
 * back to MainActivity, where DanooshPushPlugin reads it. onNewToken only forwards the event to
 * the live plugin instance.
 */
package ir.belsavia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONObject;

public class DanooshMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    DanooshPushPlugin.tokenChanged();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    JSONObject data = new JSONObject(message.getData());
    SharedPreferences preferences = DanooshPushPlugin.prefs(this);
    long now = System.currentTimeMillis();
    if (!DanooshPushMessage.valid(data, preferences, now, true) || DanooshPushPlugin.foreground) return;
    String delivery = data.optString("deliveryId");
    String kind = data.optString("kind");
    // The day key is the local calendar date in the Asia/Tehran zone, so the once-per-day limit
    // below resets at midnight there rather than at UTC or device midnight.
    String engagementDate = Instant.ofEpochMilli(now).atZone(ZoneId.of("Asia/Tehran")).toLocalDate().toString();
    // Only the most recent delivery id is remembered, so a redelivery of the last shown message is
    // dropped here.
    if (preferences.getString("lastDelivery", "").equals(delivery)) return;
    // Non-challenge kinds share a budget of one notification per local day; challenges bypass this
    // check and never update the day marker.
    if (!kind.equals("challenge") && preferences.getString("engagementDate", "").equals(engagementDate)) return;
    NotificationManagerCompat manager = NotificationManagerCompat.from(this);
    if (!manager.areNotificationsEnabled()) return;
    String channelId = kind.equals("challenge") ? "danoosh_challenges" : "danoosh_engagement";
    // Channels exist only from API 26; creating an existing id again only updates its name and
    // description, so this runs on every message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, kind.equals("challenge") ? "دعوت به رقابت" : "یادآوری بازی و جوایز", kind.equals("challenge") ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription("اعلان‌های مسابقات و یادآوری‌های روزانه بازی دانوش");
      channel.enableVibration(true);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    // The action embeds the delivery id so PendingIntents for different deliveries are not treated
    // as equal; with FLAG_UPDATE_CURRENT an equal one would have its payload extra overwritten.
    Intent intent = new Intent(this, MainActivity.class).putExtra("danooshPush", data.toString()).setAction("ir.belsavia.PUSH." + delivery).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent tap = PendingIntent.getActivity(this, delivery.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String inviter = data.optString("inviterName", "").trim();
    String title = data.optString("title", "").trim();
    String text = data.optString("body", "").trim();
    int id;
    if (kind.equals("challenge")) {
      if (title.isEmpty()) title = "⚔️ دعوت به دوئل آنلاین";
      if (text.isEmpty()) {
        text = !inviter.isEmpty()
          ? inviter + " تو رو به یک دوئل جذاب در دانوش دعوت کرده! ⚔️🔥"
          : "یک دعوت به مسابقه داری؛ برای رقابت وارد دانوش شو! ⚔️";
      }
      // Each kind has one fixed notification id, so a newer message of the same kind replaces the
      // one still shown instead of stacking.
      id = 7001;
    } else if (kind.equals("streak")) {
      if (title.isEmpty()) title = "🔥 استریک روزانه‌ات در خطره!";
      if (text.isEmpty()) {
        text = "فقط چند ساعت تا خاموش شدن شعله استریکت مونده! بدو یه دست بازی کن تا رکوردت حفظ بشه ⏳";
      }
      id = 7002;
    } else if (kind.equals("wheel")) {
      if (title.isEmpty()) title = "🎡 گردونه شانس روزانه آماده است!";
      if (text.isEmpty()) {
        text = "شانس رایگان امروزت برای بردن سکه و جوایز ویژه منتظرته! 🪙✨";
      }
      id = 7003;
    } else {
      if (title.isEmpty()) title = "🎮 دلتنگت شدیم!";
      if (text.isEmpty()) {
        text = "یه رقابت کوتاه چطوره؟ رقیب‌ها در دانوش منتظرن! 🎯";
      }
      id = 7004;
    }
    Bitmap largeIcon = null;
    try {
      largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    } catch (Exception ignored) {}
    Bitmap picture = null;
    String imageUrl = data.optString("imageUrl", "").trim();
    // The image is fetched only over https, with 2.5 s connect and read limits; any failure leaves
    // picture null, and the text style is used instead.
    if (imageUrl.startsWith("https://")) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(2500);
        connection.setDoInput(true);
        connection.connect();
        try (InputStream stream = connection.getInputStream()) {
          picture = BitmapFactory.decodeStream(stream);
        } finally {
          connection.disconnect();
        }
      } catch (Exception ignored) {}
    }
    try {
      SharedPreferences.Editor editor = preferences.edit().putString("lastDelivery", delivery);
      if (!kind.equals("challenge")) editor.putString("engagementDate", engagementDate);
      // The markers are committed synchronously before the notification is built, so the delivery
      // counts as handled even if building or posting below throws.
      editor.commit();
      // The timeout is the time left until expiresAt, with a floor of 1 ms: an expiresAt ten
      // minutes ahead gives 600000, and one already past gives 1. A missing or unparseable
      // expiresAt throws here, and the catch skips the notification.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_push).setColor(0xFFF59E0B).setContentTitle(title).setContentText(text).setContentIntent(tap).setAutoCancel(true).setPriority(kind.equals("challenge") ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT).setTimeoutAfter(Math.max(1, Instant.parse(data.optString("expiresAt")).toEpochMilli() - now)).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
      if (largeIcon != null) builder.setLargeIcon(largeIcon);
      if (picture != null) {
        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(text));
      } else {
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
      }
      manager.notify(id, builder.build());
    } catch (Exception ignored) {}
  }
}
