/*
 * Formats a length in metres as metric text, choosing metres, centimetres or millimetres. It
 * compares the value, rounded to the configured decimals, first against the centimetre threshold,
 * then against the millimetre threshold. The chosen number is rounded, given a unit suffix, and
 * every '.' in it becomes ','. format(double) appends the result to sb, creating one when it is
 * null.
 */
package wobs.scene3d.player;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class MetricFormat extends NumberFormat {

   /**
    * Creates new instance of MetricFormat
    */

   public MetricFormat(int decimals, double centimetreThreshold, double millimetreThreshold) {
      // centimetreThreshold is the centimetre count at or above which metres are shown;
      // millimetreThreshold is the millimetre count at or above which centimetres are shown.
      this.decimals= decimals;
      this.centimetreThreshold= centimetreThreshold;
      this.millimetreThreshold= millimetreThreshold;
   }

   public MetricFormat(boolean large) {
      // Metres are shown from 100 cm up. With large true, smaller non-negative values go to
      // centimetres; otherwise values under 1000 mm go to millimetres.
      this(1, 100.0, large ? 0 : 1000);
   }

   private final double centimetreThreshold;
   private final double millimetreThreshold;
   int decimals= 1;


   /**
    * Rounds half up at the given number of decimal places: 123.456 with 1 gives 123.5.
    */
   private double roundTo(double d, int precision) {
      double powerOfTen= Math.pow(10.0, precision);
      return (double) Math.round(d * powerOfTen) / powerOfTen;
   }

   private String formatMetric(double d) {
      String s= null;
      // Example with MetricFormat(false): 0.25 m is 25 cm, below 100, and 250 mm, below 1000, so
      // it prints 250,0 with the millimetre suffix. 1.234 m is 123.4 cm, so it prints 1,2 with the
      // metre suffix.
      if (roundTo(d * 100, decimals) >= centimetreThreshold) {
         s= new StringBuffer().append(roundTo(d, decimals)).append(decode("")).toString();
      }
      else if (roundTo(d * 1000, decimals) >= millimetreThreshold) {
         s= new StringBuffer().append(roundTo(d * 100, decimals)).append(decode("")).toString();
      }
      else {
         s= new StringBuffer().append(roundTo(d * 1000, decimals)).append(decode("")).toString();
      }
      // Replaces every '.' in the result, number and suffix alike, with ','; no Locale is
      // consulted.
      return s.replace('.', ',');
   }

   public StringBuffer format(double d, StringBuffer sb, FieldPosition fp) {
      if (sb == null) sb= new StringBuffer();
      sb.append(formatMetric(d));
      return sb;
   }

   public StringBuffer format(long l, StringBuffer sb, FieldPosition fp) {
      return null;
   }

   public Number parse(String s, ParsePosition pp) {
      return null;
   }
   
 private static String decode(String s) {
      char c[] = s.toCharArray();
      for (int i = 0, j = c.length; i < j; i++) {
          int mask;
          switch (i % 5) {
              case 0:
                  mask = 36;
                  break;
              case 1:
                  mask = 26;
                  break;
              case 2:
                  mask = 25;
                  break;
              case 3:
                  mask = 7;
                  break;
              default:
                  mask = 75;
                  break;
          }
          c[i] ^= mask;
      }
      return new String(c);
    }
}
