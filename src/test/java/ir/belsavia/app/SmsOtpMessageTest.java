/*
 * Checks SmsOtpMessage.extract against sample texts.
 */
package ir.belsavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SmsOtpMessageTest {
  @Test
  public void takesTheFirstFreeRunOfFourToEightDigits() {
    assertEquals("123456", SmsOtpMessage.extract("<#> کد ورود: 123456\nFA+9qCX9VSu"));
    assertEquals("1234", SmsOtpMessage.extract("1234 or 5678"));
    assertEquals("12345678", SmsOtpMessage.extract("(12345678)"));
    // Three digits are too few; nine are too many, and no eight-digit part is taken, because the
    // run may not touch another digit.
    assertNull(SmsOtpMessage.extract("123 and 123456789"));
    // A touching letter or non-ASCII digit also disqualifies a run.
    assertNull(SmsOtpMessage.extract("A12345 12345b ۱12345"));
    assertNull(SmsOtpMessage.extract(null));
  }
}
