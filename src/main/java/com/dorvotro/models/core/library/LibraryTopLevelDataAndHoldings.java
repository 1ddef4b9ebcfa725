/*
 * Pairs a library's top-level data with its journal holdings as two final references passed around
 * together.
 */
package com.dorvotro.models.core.library;

public class LibraryTopLevelDataAndHoldings {
    public final Library library;
    public final LibraryJournalHoldings holdings;
    public LibraryTopLevelDataAndHoldings(Library library, LibraryJournalHoldings holdings){
        this.library = library;
        this.holdings = holdings;
    }
}
