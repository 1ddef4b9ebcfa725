package com.dorvotro.utils.ids;

public class BzidUtils {


    /* ---- MAIN UTILITY METHODS ---- */

    private static final String NON_NUM_WITH_0 = "^[^\\d0]*";

    // this will extract only the number from a given ID
    public static int parse(final String bzid) {

        // remove all non-number characters from the beginning of the string,
        // to support both bzid-v1 (BZA*****) and bzid-v2 (*****)
        final String zerosRemoved =
            bzid.replaceAll(NON_NUM_WITH_0, "");

        // convert the remaining string to an int (-1 on parse failure)
        try {
            // Leading non-digits are stripped but leading zeros stay, which parseInt accepts:
            // "BZAA000000000042" becomes "000000000042", i.e. 42. Empty, letter-containing or
            // overflowing remainders give -1.
            return Integer.parseInt(zerosRemoved);
        } catch (final Throwable e) {
            return -1;
        }

    }


    // parses the bzid but just returns it as a string, after extracting only the number
    public static String parseToString(final String bzid) {
        // Hard-code the articles in press (because this feed has a non-integer bzid)
        if ("articles-in-press".equals(bzid))
          return "articles-in-press";
        // Other unparseable ids come back as "-1".
        return "" + parse(bzid);
    }


    /* ---- HELPER METHODS ---- */

    public static String convertToV1ArticleBZID(int intId) {
        return convertToV1Bzid(intId, "BZAA");
    }

    public static String convertToV1JournalBzid(int intId) {
        return convertToV1Bzid(intId, "BZAJ");
    }

    // this will convert an integer to the old (version1) bzid format
    private static String convertToV1Bzid(int intId, String prefix) {

        // 42 with "BZAA" gives "BZAA000000000042", which parse() reads back as 42.
        String id = "" + intId;

        // pad the string with leading 0's so that it has 12 characters, because
        // the old (version1) bzid format was fixed-length
        while (id.length() < 12)
            id = "0" + id;

        // add the prefix
        id = prefix + id;

        return id;

    }


}
