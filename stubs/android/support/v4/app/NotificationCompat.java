// Replacement for the Android support library's NotificationCompat (com.android.support, not
// served here): only the Builder members that Upload Service 3.3 calls for a notified upload,
// each handed on to the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

  public static class Builder {

    /**
     * Each setter writes straight into this platform builder, while the support library's Builder
     * keeps the values in its own fields until build().
     */
    private final Notification.Builder builder;

    public Builder(Context context) {
      builder = new Notification.Builder(context);
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public Builder setLargeIcon(Bitmap icon) {
      builder.setLargeIcon(icon);
      return this;
    }

    public Builder setColor(int argb) {
      builder.setColor(argb);
      return this;
    }

    public Builder setGroup(String groupKey) {
      builder.setGroup(groupKey);
      return this;
    }

    public Builder setProgress(int max, int progress, boolean indeterminate) {
      builder.setProgress(max, progress, indeterminate);
      return this;
    }

    public Builder setOngoing(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    @SuppressWarnings("deprecation")
    public Builder setSound(Uri sound) {
      builder.setSound(sound);
      return this;
    }

    public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
      builder.setOnlyAlertOnce(onlyAlertOnce);
      return this;
    }

    public Builder setAutoCancel(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
