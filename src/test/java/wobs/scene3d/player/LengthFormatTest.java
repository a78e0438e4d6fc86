/*
 * Checks that the metric and imperial length formats choose a unit by size and write the expected
 * digits, with null passed for the other two arguments of format.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Unit names are hidden strings: only the numbers and their order are checked.
class LengthFormatTest {

   private static void assertFormat(String numberPattern, String s) {
      // The whole string must be the number pattern followed only by non-digits, so a digit in the
      // unit part fails the match; s doubles as the failure message.
      assertTrue(s.matches(numberPattern + "\\D*"), s);
   }

   @Test
   void metricPicksMetresCentimetresMillimetres() {
      MetricFormat large= new MetricFormat(true);
      assertFormat("2,5", large.format(2.5, null, null).toString());
      assertFormat("50,0", large.format(0.5, null, null).toString());
      assertFormat("250,0", new MetricFormat(false).format(0.25, null, null).toString());
   }

   @Test
   void imperialPicksFeetAndInchesOrDecimalInches() {
      ImperialFormat format= new ImperialFormat();
      // 2 m is about 6.56 ft, which is 6 feet plus 0.56 × 12 ≈ 6.7 inches, rounded to 7.
      assertFormat("6\\D*7", format.format(2.0, null, null).toString());
      assertFormat("3\\.9", format.format(0.1, null, null).toString());
   }
}
