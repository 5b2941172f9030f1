package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** The date rules of cookies and conditional headers. */
public class UtilsTest {

  /** An expiry in the hour after midnight GMT is written as hour 00, not 24. */
  @Test
  public void cookieExpiryAfterMidnight() {
    long now = System.currentTimeMillis();
    long day = 24L * 3600 * 1000;
    // Days since the epoch count whole GMT days. Example: now at 1.5 days gives expiry at 2 days
    // plus 30 minutes, i.e. 00:30 GMT.
    long expiry = (now / day + 1) * day + 30 * 60 * 1000;
    Cookie c = new Cookie("a", "b");
    // Whole seconds. The part under a second is dropped.
    c.setMaxAge((int) ((expiry - now) / 1000));
    String header = Utils.encodeCookie(c);
    assertTrue(header, header.matches("a=b; expires=\\w+, \\d\\d-\\w+-\\d\\d 00:\\d\\d:\\d\\d GMT"));
  }

  /** An HTTP date is English whatever the default locale. */
  @Test
  public void httpDateInAnotherLocale() {
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      // 946684800000 ms is 2000-01-01 00:00:00 GMT. "Sat" and "Jan" are English names a
      // German-locale parse would not accept.
      assertEquals(946684800000L, Utils.parseDate("Sat, 01 Jan 2000 00:00:00 GMT"));
    }
    finally {
      Locale.setDefault(locale);
    }
  }
}
