/*
 * Builds message text for a numeric message number from a properties resource bundle and formats
 * it with MessageFormat. The overloads taking zero to eight separate arguments wrap them in an
 * array, and all of them end in getMessage(int, Object[]). The bundle is loaded on first use and
 * cached in resBun. The lookup key is the prefix plus a zero-padded number plus "E_text", falling
 * back to "I_text". If the bundle or both keys are missing, a fixed internal-error text is used
 * instead.
 */
package com.ibm.bcu.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class BCUMessages {
	
   public static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";

   public static final String CLASSNAME = com.ibm.bcu.utils.BCUMessages.class.getName();

   public static final String productPrefix = "BCUZ";

   protected static PropertyResourceBundle resBun = null;

   /**
    * Offset added to every message number before the key is built; at 0 the numbers are used as
    * given.
    */
   protected static int messageBase = 0;

   /**
    * A bare null resolves to the more specific Object[] overload, so the formatter gets a null
    * array and leaves any {n} placeholders as written.
    */
   static String getMessage(int msgNbr) {
      return getMessage(msgNbr, null);
   }

   /**
    * BCUException's (int, String) constructor lands here, so its string fills placeholder {0}.
    */
   static String getMessage(int msgNbr, Object obj0) {
      return getMessage(msgNbr, new Object[] { obj0 });
   }

   static String getMessage(int msgNbr, Object obj0, Object obj1) {
      return getMessage(msgNbr, new Object[] { obj0, obj1 });
   }

   static String getMessage(int msgNbr, Object obj0, Object obj1, Object obj2) {
      return getMessage(msgNbr, new Object[] { obj0, obj1, obj2 });
   }

   static String getMessage(int msgNbr, Object obj0, Object obj1, Object obj2, Object obj3) {
      return getMessage(msgNbr, new Object[] { obj0, obj1, obj2, obj3 });
   }

   static String getMessage(int msgNbr, Object obj0, Object obj1, Object obj2, Object obj3, Object obj4) {
      return getMessage(msgNbr, new Object[] { obj0, obj1, obj2, obj3, obj4 });
   }

   static String getMessage(int msgNbr, Object obj0, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
      return getMessage(msgNbr, new Object[] { obj0, obj1, obj2, obj3, obj4, obj5 });
   }

   static String getMessage(int msgNbr, Object obj0, Object obj1, Object obj2, Object obj3, Object obj4,
         Object obj5, Object obj6) {
      return getMessage(msgNbr, new Object[] { obj0, obj1, obj2, obj3, obj4, obj5, obj6 });
   }

   static String getMessage(int msgNbr, Object obj0, Object obj1, Object obj2, Object obj3, Object obj4,
         Object obj5, Object obj6, Object obj7) {
      return getMessage(msgNbr, new Object[] { obj0, obj1, obj2, obj3, obj4, obj5, obj6, obj7 });
   }

   static String getMessage(int msgNbr, Object[] msgArgs) {

      String msgText = null;

      // If loading fails, resBun stays null, so every later call tries the load again and falls
      // back to the internal-error text.
      if (resBun == null)
         try {
            resBun = (PropertyResourceBundle) ResourceBundle
                  .getBundle("com.ibm.bcu.utils.BCUMsgBundle");
         }

         catch (java.util.MissingResourceException ex) {
            msgText = buildInternalErrorMsg(msgNbr);
         }

      if (resBun != null) {

         // For example, msgNbr 12 with base 0 gives "BCUZ0012", so the keys tried are
         // "BCUZ0012E_text" then "BCUZ0012I_text", and the text starts "BCUZ0012E ".
         String msgNbrAsString = productPrefix + FormatInteger(messageBase + msgNbr);
         try {
            msgText = msgNbrAsString + "E " + resBun.getString(msgNbrAsString + "E_text");
         }

         catch (java.util.MissingResourceException ex) {

            try {
               msgText = msgNbrAsString + "I " + resBun.getString(msgNbrAsString + "I_text");
            }

            catch (java.util.MissingResourceException ex1) {
               msgText = buildInternalErrorMsg(msgNbr);
            }
         }

      }
      
      // All text, bundle values included, passes through MessageFormat, so a literal apostrophe
      // must be doubled; the internal-error text's ''getMessage'' prints as 'getMessage'.
      MessageFormat msgFormatter = new MessageFormat(msgText);

      msgText = msgFormatter.format(msgArgs);

      return (msgText);

   }

   public static String buildInternalErrorMsg(int msgNbr) {
      return productPrefix + "1000E Internal error while invoking ''getMessage'' using "
            + "message number " + Integer.toString(msgNbr) + ".";
   }

   /**
    * Left-pads with zeros to at least four characters: 7 becomes "0007", while 12345 is returned
    * unchanged.
    */
   protected static String FormatInteger(int iNbr) {
      String nbr = Integer.toString(iNbr);

      String zero = "0000";
      if (nbr.length() < 4)
         nbr = zero.substring(0, 4 - nbr.length()) + nbr;
      return nbr;
   }
}
