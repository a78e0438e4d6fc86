/*
 * Formats a length in metres as imperial text, using 39.3700787 inches per metre. Below a
 * threshold in inches it prints decimal inches to one place; otherwise it prints whole feet and
 * inches. format(double) ignores the FieldPosition and appends to sb, creating one when it is
 * null.
 */
package wobs.scene3d.player;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class ImperialFormat extends NumberFormat {
   /**
    * Creates new instance of ImperialFormat
    */
   public ImperialFormat(double inchesThreshold) {
      // Compared against inches rounded to one decimal; the no-argument constructor uses 12, one
      // foot.
      this.threshold= inchesThreshold;
   }

   public ImperialFormat() {
      this(12.0);
   }

   private final double threshold;
   private final int precision= 1;

   /**
    * Rounds to whole inches first, then splits into feet and remainder. Example: 1.0 m is 39.37
    * inches, rounded to 39, giving 3 feet and 3 inches.
    */
   private String formatFeetInches(double d) {
      int inches= (int) Math.round(d * 39.3700787);
      int feet= inches / 12;
      inches-= feet * 12;
      return new StringBuffer().append(feet).append("").append(inches).append("").toString();
   }

   /**
    * precision 1 rounds to tenths: 0.25 m is 9.8425 inches, which gives 9.8.
    */
   private double toRoundedInches(double d) {
      d*= 39.3700787;
      double powerOfTen= Math.pow(10.0, precision);
      return (double) Math.round(d * powerOfTen) / powerOfTen;
   }

   private String formatDecimalInches(double d) {
      double inches= (int) Math.round(d * 39.3700787 * 10) / 10.0;
      return new StringBuffer().append(toRoundedInches(d)).append(decode("")).toString();
   }

   public StringBuffer format(double d, StringBuffer sb, FieldPosition fp) {
      if (sb == null) sb= new StringBuffer();
      // Comparing the rounded value keeps the choice in line with the printed number. With
      // threshold 12, 0.25 m (9.8 inches) prints as decimal inches, and 0.5 m (19.7, rounded to
      // 20) prints as 1 foot 8 inches.
      if (toRoundedInches(d) >= threshold)
         sb.append(String.valueOf(formatFeetInches(d)));
      else
         sb.append(String.valueOf(formatDecimalInches(d)));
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
                  mask = 35;
                  break;
              case 1:
                  mask = 3;
                  break;
              case 2:
                  mask = 24;
                  break;
              case 3:
                  mask = 15;
                  break;
              default:
                  mask = 97;
                  break;
          }
          c[i] ^= mask;
      }
      return new String(c);
    }

}
