/*
 * Immutable row for the library list, holding a display name, the lowercase form used for search
 * matching and the id of the library it selects. Parent rows reuse the option's own simplified
 * name, while alias rows lowercase the alias with PojoUtils.toEnglishLowerCase.
 */
package com.dorvotro.view.chooselibrary;

import com.dorvotro.models.core.library.LibraryListOption;
import com.dorvotro.utils.PojoUtils;

public class LibraryListViewOption {
	public LibraryListViewOption(String name, String simplifiedName, int libraryId) {
		this.name = name;
		this.simplifiedName = simplifiedName;
		this.libraryId = libraryId;
	}

	public final String name;
	public final String simplifiedName;
	public final int libraryId;

	public static LibraryListViewOption fromParentOption(LibraryListOption option) {
		return new LibraryListViewOption(option.name, option.simplifiedName, option.id);
	}

	public static LibraryListViewOption fromAlias(String alias, int libraryId) {
		String simplifiedAlias = PojoUtils.toEnglishLowerCase(alias);
		return new LibraryListViewOption(alias, simplifiedAlias, libraryId);
	}
}
