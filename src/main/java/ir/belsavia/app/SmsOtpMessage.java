/*
 * Takes the one-time code out of a retrieved SMS: the first run of 4 to 8 digits 0-9 that no
 * letter or other digit touches.
 */
package ir.belsavia.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SmsOtpMessage {
  private static final Pattern CODE = Pattern.compile("(?<![\\p{L}\\p{Nd}])[0-9]{4,8}(?![\\p{L}\\p{Nd}])");

  static String extract(String message) {
    if (message == null) return null;
    Matcher matcher = CODE.matcher(message);
    return matcher.find() ? matcher.group() : null;
  }
}
