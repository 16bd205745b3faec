/*
 * Strips and blocks characters in text. Two static methods clean finished strings with regular
 * expressions, and three InputFilter classes screen each edit an Android text field makes, each
 * class placed in a ready-made filter array. The alphanumeric and ASCII filters also cap total
 * length and share one algorithm: they work out how many characters the field can still take,
 * accept the edit untouched when it fits and is valid, and otherwise return a trimmed or stripped
 * replacement.
 */
package org.me.filters;

import android.text.InputFilter;
import android.text.Spanned;

/** Utility class for filtering input for ASCII and alphanumeric characters. */
public class Input
{
   /**
    * Both character classes are negated, so replaceAll deletes every match. ASCII matches any char
    * above 0x7F, and LETTER_DIGIT matches any char other than '+', ASCII letters and digits.
    */
   public static final String ASCII = "[^\\x00-\\x7F]";
   public static final String EMPTY_STRING = "";
   public static final String LETTER_DIGIT = "[^\\+A-Za-z0-9]";

   /** An array of InputFilters that allows only alphanumeric characters. */
   public static InputFilter[] FILTER = 
   { 
      new CustomFilter(32) 
   };

   /** An array of InputFilters to filter the port numbers. */
   public static InputFilter[] PORT_FILTER =
   {
      new CustomDigitFilter(), new InputFilter.LengthFilter(5)
   };

   /** An array of InputFilters that allows only ASCII character. */
   public static InputFilter[] ASCII_FILTER = 
   { 
      new CustomAsciiFilter(256) 
   };
   
   /** Remove any character that is not alphanumeric/+. */
   public static String filter(String text)
   {
      // Keeps '+' as well as letters and digits, so "a b+1!" becomes "ab+1".
      return text.replaceAll(LETTER_DIGIT, EMPTY_STRING).trim();
   }
   
   /** Remove any chars that is not ASCII. */
   public static String asciiFlter(String text)
   {
      return text.replaceAll(ASCII, EMPTY_STRING).trim();
   }

   /** This input filter will only pass those characters that are alphanumeric. */
   public static class CustomFilter implements InputFilter
   {
      private final int mMax;

      public CustomFilter(int max) 
      { 
         mMax = max; 
      }

      public CharSequence filter(CharSequence source, int start, int end,
         Spanned dest, int dstart, int dend) 
      {
         CharSequence string;
         // Room left after the edit is the maximum minus the text that survives outside the
         // replaced range dstart..dend. With a maximum of 32, a 30-char field and a plain insert
         // (dstart == dend), keep is 2.
         int keep = mMax - (dest.length() - (dend - dstart));
         boolean valid = valid(source, start, end);
         
         if (keep <= 0)
         {
            string = EMPTY_STRING;
         }
         else if (keep >= end - start && valid)
         {
            // Returning null tells Android to accept the source unchanged.
            string = null;
         }
         else if (!valid)
         {
            // A single invalid typed character is dropped outright. Longer input such as a paste
            // is stripped, including the '+' the regex keeps, so "a-b+c" becomes "abc". The check
            // uses the whole source length, not end - start.
            string = source.length() != 1 ? source.subSequence(start, end).toString().replaceAll(LETTER_DIGIT, EMPTY_STRING).replace("+", EMPTY_STRING) : EMPTY_STRING;
            string = string.subSequence(0, Math.min(keep, string.length()));
         }
         else
         {
            // Valid but too long, so only the first keep characters are kept: "abc" with keep 2
            // gives "ab".
            string = source.subSequence(start, start + keep);
         }
         
         return string;
      }
      
      private boolean valid(CharSequence source, int start, int end)
      {
         boolean is = true;

         for (int i = start; i < end; i++)
         {
            // Accepts any Unicode letter or digit, a wider set than the A-Za-z0-9 of LETTER_DIGIT,
            // so non-ASCII letters pass unchanged when they fit.
            if (!Character.isLetterOrDigit(source.charAt(i)))
            {
               is = false;
               break;
            }
         }

         return is;
      }
   }

   /** This input filter will only pass digits. */
   public static class CustomDigitFilter implements InputFilter
   {
      public CharSequence filter(CharSequence source, int start, int end,
         Spanned dest, int dstart, int dend) 
      {
         String translate;

         // An empty source, as from a deletion, returns null and is allowed. Any non-digit rejects
         // the whole edit, so pasting "80a" inserts nothing. Length is capped separately by the
         // LengthFilter in PORT_FILTER.
         if (end > start && !valid(source, start, end))
         {
            translate = EMPTY_STRING;
         }
         else
         {
            translate = null;
         }
         
         return translate;
      }

      private boolean valid(CharSequence source, int start, int end) 
      {
         boolean is = true;

         for (int i = start; i < end; i++)
         {
            if (!Character.isDigit(source.charAt(i)))
            {
               is = false;
               break;
            }
         }

         return is;
      }
   }

   /** This input filter will only pass those characters that are ASCII. */
   public static class CustomAsciiFilter implements InputFilter
   {
      private final int mMax;

      public CustomAsciiFilter(int max)
      {
         mMax = max;
      }

      public CharSequence filter(CharSequence source, int start, int end,
         Spanned dest, int dstart, int dend)
      {
         CharSequence translate;
         int keep = mMax - (dest.length() - (dend - dstart));
         boolean valid = valid(source, start, end);
         
         if (keep <= 0)
         {
            translate = EMPTY_STRING;
         }
         else if (keep >= end - start && valid)
         {
            translate = null;
         }
         else if (!valid)
         {
            // Same stripping rule as CustomFilter, but only characters above 0x7F are removed and
            // '+' is kept.
            translate = source.length() != 1 ? source.subSequence(start, end).toString().replaceAll(ASCII, EMPTY_STRING) : EMPTY_STRING;
            translate = translate.subSequence(0, Math.min(keep, translate.length()));
         }
         else
         {
            translate = source.subSequence(start, start + keep);
         }
         
         return translate;
      }

      private boolean valid(CharSequence source, int start, int end)
      {
         boolean is = true;

         for (int i = start; i < end; i++)
         {
            if (source.charAt(i) > 0x7F)
            {
               is = false;
               break;
            }
         }

         return is;
      }
   }
}
