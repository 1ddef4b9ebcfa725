/*
 * Backs the library ListView. It expands each loaded library and its aliases into rows, keeps the
 * rows sorted by display name, and filters them by a lowercase substring of the search text.
 * updateLibraryList and updateSearchFilter both rebuild the filtered rows from the full list,
 * notify the ListView and scroll it to the top. A row click maps the row back to its library's
 * option by id and passes that option to the activity's chooseLibrary.
 */
package com.dorvotro.view.chooselibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.library.LibraryList;
import com.dorvotro.models.core.library.LibraryListOption;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.PojoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class LibraryListAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The rows currently shown, which are always a subset of mAllLibraries in the same sorted
     * order.
     */
    private final List<LibraryListViewOption> mFilteredLibraries;
    private List<LibraryListViewOption> mAllLibraries;
    /**
     * An empty value means no filter. The value is kept across list reloads, so a new list is
     * filtered by the current text.
     */
    private String mSearchStringLowercased;
    private final ChooseLibraryActivity mChooseLibraryActivity;

    public LibraryListAdapter(ChooseLibraryActivity chooseLibraryActivity) {
        mFilteredLibraries = new ArrayList<>();
        mAllLibraries = new ArrayList<>();
        mSearchStringLowercased = "";
        mChooseLibraryActivity = chooseLibraryActivity;
    }

    public void updateLibraryList(LibraryList libraryList) {
        mAllLibraries.clear();
        for (LibraryListOption item : libraryList) {
            mAllLibraries.add(LibraryListViewOption.fromParentOption(item));
            // Each alias becomes its own row carrying the parent's id, so a library with two
            // aliases appears three times.
            if (item.aliases.length > 0) {
                for (String alias : item.aliases) {
                    mAllLibraries.add(LibraryListViewOption.fromAlias(alias, item.id));
                }
            }
        }

        // String.compareTo orders by character code, so case matters: "Zeta College" sorts before
        // "alpha University".
        Collections.sort(mAllLibraries, new Comparator<LibraryListViewOption>() {
            public int compare(LibraryListViewOption option, LibraryListViewOption option1) {
                return option.name.compareTo(option1.name);
            }
        });
        updateListFromLibraryLoadOrSearchChange();
    }

    public void updateSearchFilter(String str) {
    	mSearchStringLowercased = str != null ? PojoUtils.toEnglishLowerCase(str) : "";
        updateListFromLibraryLoadOrSearchChange();
    }

    private void updateListFromLibraryLoadOrSearchChange() {
        mFilteredLibraries.clear();
        for (LibraryListViewOption item : mAllLibraries) {
            // Matches a substring of the simplified name. For example, typing "Tech" becomes
            // "tech" and matches a row whose simplified name is "state tech".
            if (StringUtils.isEmpty(mSearchStringLowercased) || item.simplifiedName.contains(mSearchStringLowercased)) {
                mFilteredLibraries.add(item);
            }
        }
        notifyDataSetChanged();
        // Uses the activity's list view directly, so that view must be assigned before the first
        // update.
        mChooseLibraryActivity.mLibraryListView.setSelection(0);
    }

    public int getCount(){
        return mFilteredLibraries.size();
    }

    public Object getItem(int i) {
        if (i >= 0 && i < mFilteredLibraries.size()) {
            return mFilteredLibraries.get(i);
        }
        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * With no sections, the indexer offers no section jumps.
     */
    public Object[] getSections() {
        return new Object[0];
    }

    public int getPositionForSection(int i) {
        return 0;
    }

    public int getSectionForPosition(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        final LibraryListViewOption item = (LibraryListViewOption) getItem(i);
        String name = item.name;
        View button;
        // A recycled row only needs its text replaced; a new row is built with the fixed list item
        // height.
        if (view == null) {
            button = AndroidViewUtils.newButton(viewgroup.getContext(), name, null, null);
            int height = button.getResources().getDimensionPixelSize(R.dimen.collection_list_item_height);
            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            button.setLayoutParams(layoutparams);
        } else {
            button = view;
            ((TextView)button.findViewById(R.id.list_button_text)).setText(name);
        }
        View hr = button.findViewById(R.id.hr);
        if (hr != null) {
            hr.setVisibility(View.VISIBLE);
        }
        button.setTag(item);
        button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                // Looks up the library by id in the controller's current list, and the click does
                // nothing if the id is gone. For an alias row the name differs, so a new option is
                // built from the parent's id and name plus the alias. A parent row passes the
                // stored option unchanged.
                final LibraryListOption oldOption = LibraryController.get().libraryList().getOptionById(item.libraryId);
                if (oldOption != null) {
                    LibraryListOption newOption;
                    if (!item.name.equals(oldOption.name)) {
                        newOption = new LibraryListOption(oldOption.id, oldOption.name, item.name);
                    } else {
                        newOption = oldOption;
                    }
                	mChooseLibraryActivity.chooseLibrary(newOption);
                }
            }
        });
        return button;
    }

}
