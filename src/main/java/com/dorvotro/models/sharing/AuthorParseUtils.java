package com.dorvotro.models.sharing;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Article author string parsing utilities.
 */
class AuthorParseUtils {

    /**
     * Both separators are used by split as regular expressions; neither character is special
     * there, so each matches literally.
     */
    private static final String AUTHOR_SEPARATOR = ";";
    private static final String FIRST_LAST_NAME_SEPARATOR = ",";

    private AuthorParseUtils() {
    }

    /**
     * Splits {@code authorsString} into name pairs.  Expects semicolons separating authors and commas separating last
     * and first names, e.g. {@code Last, First; Last, First}.
     * If a single author string splits into exactly two parts, the pair holds the first part and the second part;
     * otherwise the pair holds the first part and an empty string.  Removes leading and trailing spaces from returned
     * names.
     *
     * @param authorsString article authors string
     * @return pairs of name parts
     */
    static List<Pair<String, String>> parseFirstAndLast(String authorsString) {
        if (authorsString == null) {
            throw new IllegalArgumentException("authorsString must not be null");
        }
        List<Pair<String, String>> firstAndLastNamePairs = new ArrayList<>();
        // String.split drops trailing empty pieces, so "A;B;" gives two authors and ";;" gives an
        // empty list, while "A;;B" keeps an empty middle entry.
        String[] authors = authorsString.split(AUTHOR_SEPARATOR);
        for (String author: authors) {
            String[] firstAndLast = author.trim().split(FIRST_LAST_NAME_SEPARATOR);
            // More than two parts keep only the first: "Last, First, Jr" gives ("Last", "").
            // "Last," splits into one part, since the trailing empty piece is dropped.
            if (2 == firstAndLast.length) {
                firstAndLastNamePairs.add(
                        new Pair<>(firstAndLast[0].trim(), firstAndLast[1].trim()));
            } else {
                firstAndLastNamePairs.add(new Pair<>(firstAndLast[0].trim(), ""));
            }
        }
        return firstAndLastNamePairs;
    }

    /**
     * Splits {@code authorsString} into full names.  Expects semicolons separating authors.  Commas inside a single
     * author's name are kept unchanged.  Removes leading and trailing spaces from full names.
     *
     * @param authorsString article authors string
     * @return list of full names
     */
    static List<String> parseAuthors(String authorsString) {
        if (authorsString == null) {
            throw new IllegalArgumentException("authorsString must not be null");
        }
        String[] fullNames = authorsString.split(AUTHOR_SEPARATOR);
        List<String> trimmedFullNames = new ArrayList<>(fullNames.length);
        for (String fullName: fullNames) {
            trimmedFullNames.add(fullName.trim());
        }
        return trimmedFullNames;
    }
}
