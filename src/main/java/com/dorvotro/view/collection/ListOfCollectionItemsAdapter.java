/*
 * Feeds a list view with the items of the collection currently chosen in MyArticlesController.
 * Each row shows journal and article titles, authors, a volume string, a cover, the PDF status
 * and, in edit mode, a checkbox. Row count and content are read again from the chosen deep
 * collection on every call, ordered by its sorted hashes, so the adapter keeps no copy of the
 * items. Checked rows are tracked as a set of item hashes, which is cleared whenever edit state
 * changes and which restoreSelected can seed. Rows whose metadata has not loaded fall back to
 * partial data stored with the item and stay disabled until loading succeeds or fails.
 */
package com.dorvotro.view.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.MyArticlesController;
import com.dorvotro.models.collection.CollectionItem;
import com.dorvotro.models.collection.CollectionItemHash;
import com.dorvotro.models.collection.CollectionUtils;
import com.dorvotro.models.collection.DeepCollection;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.utils.graphics.JournalCoverImageUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * List adapter/controller for selecting items and showing/handling the items of the chosen collection
 * in the My Articles page.
 */
public class ListOfCollectionItemsAdapter extends AbstractMyArticlesListAdapter {

	private final MyArticlesListOfCollectionItemsPage mPageView;
	/**
	 * Hashes of checked items; keyed by hash rather than list position, so a check follows the
	 * item even if the sorted order changes.
	 */
	private final Set<CollectionItemHash> mSelected;

	ListOfCollectionItemsAdapter(MyArticlesListOfCollectionItemsPage pageView) {
		super(pageView.getContext());
		mPageView = pageView;
		mSelected = new HashSet<>();
	}

	/**
	 * Adds to whatever is already selected instead of replacing it, and triggers no UI refresh, so
	 * the caller must refresh the rows itself.
	 */
	void restoreSelected(Set<CollectionItemHash> prevSelected) {
		mSelected.addAll(prevSelected);
	}

	private boolean isSelected(CollectionItemHash itemHash) {
		return mSelected.contains(itemHash);
	}

	/**
	 * Entering or leaving edit mode drops every check, so selections from an earlier edit session
	 * never carry over.
	 */
	@Override
	protected void onEditStateChange() {
		mSelected.clear();
		onUiUpdateNeeded();
	}

	private boolean isEditing() {
		return mPageView.isEditing();
	}

	/**
	 * True only when no item still needs metadata, which matches isEnabled disabling rows whose
	 * metadata has neither loaded nor failed.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return !deepCollection().stillNeedsMetadataForSomeItems();
	}

	@Override
	public boolean isEnabled(int position) {
		// An out-of-range position yields CollectionItem.NULL here, so its state decides the
		// answer instead of an exception.
		CollectionItem item = getItem(position);

		boolean isEnabled = item.getItemData().getState().isMetadataLoadedOrFailedToLoad();

		return isEnabled;
	}

	@Override
	public int getCount() {
		return deepCollection().getItemCount();
	}

	@Override
	public CollectionItem getItem(int position) {
		// Maps a position to the collection's sorted hash, then the hash to the item; for example,
		// position 5 in a five-item collection falls outside 0..4 and returns the NULL
		// placeholder.
		boolean validRange = (position >= 0 && position < getCount());

		if (validRange) {
			CollectionItemHash itemHash = deepCollection().getSortedHash(position);
			return deepCollection().getItem(itemHash);
		} else {
			return CollectionItem.NULL;
		}
	}

	boolean oneOrMoreArticlesSelected() {
		return mSelected.size() > 0;
	}

	Set<CollectionItemHash> selectedItems() {
		// Returns the live set itself, so callers that change it change the adapter's selection
		// too.
		return mSelected;
	}

	/**
	 * Updates the set and the checkbox together so they stay consistent, without a full list
	 * refresh.
	 */
	void setItemSelected(CheckBox checkBox, CollectionItemHash itemHash, boolean isSelected) {
		if (isSelected) {
			mSelected.add(itemHash);
			checkBox.setChecked(true);
		} else {
			mSelected.remove(itemHash);
			checkBox.setChecked(false);
		}
	}

	void selectAll() {
		// Adding a hash that is already present has no effect, so calling this twice is harmless.
		for (CollectionItem item : deepCollection()) {
			mSelected.add(item.getHash());
		}

		onUiUpdateNeeded();
	}

	void deselectAll() {
		mSelected.clear();
		onUiUpdateNeeded();
	}

	private boolean isPdfDownloaded(CollectionItem item) {
		Article article = item.getArticle();

		// With loaded metadata the check goes by the Article; otherwise only a file name derived
		// from the stored item data is available.
		if (item.getItemData().getState().isMetadataLoaded()) {
			return ArticleFileResolution.isPdfDownloaded(getAndroidContext(), article);
		} else {
			String pdfFileName = CollectionUtils.getPdfFileName(item);
			return ArticleFileResolution.isPdfDownloaded(getAndroidContext(), pdfFileName);
		}
	}

	@Override
	public View getView(int itemIndex, View view, ViewGroup viewGroup) {
		// A recycled row view is reused as is; only a null view is inflated.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getAndroidContext());
			view = inflater.inflate(R.layout.fragment_collection_item_list_entry, null);
		}

		CollectionItem item = getItem(itemIndex);
		CollectionItemHash itemHash = item.getHash();

		// Tag the view with its collection item hash.
		view.setTag(itemHash);

		// A freshly inflated view has no layout params because it was inflated without a parent,
		// so AbsListView params are created before forcing full width and content height.
		ViewGroup.LayoutParams listItemLayoutParams =
				(view.getLayoutParams() != null ?
						view.getLayoutParams() :
						new AbsListView.LayoutParams(0, 0)
				);
		listItemLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		listItemLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		view.setLayoutParams(listItemLayoutParams);

		TextView collectionItemJournalTitle = (TextView) view.findViewById(R.id.collection_item_journal_title);
		TextView collectionItemArticleTitle = (TextView) view.findViewById(R.id.collection_item_article_title);
		TextView restrictedTextView = (TextView) view.findViewById(R.id.restricted_title);
		TextView collectionItemAuthors = (TextView) view.findViewById(R.id.collection_item_article_authors);
		TextView collectionItemVol = (TextView) view.findViewById(R.id.collection_item_article_vol);
		CheckBox collectionItemCheckBox = (CheckBox) view.findViewById(R.id.collection_item_checkbox);
		ImageView journalCover = (ImageView) view.findViewById(R.id.journal_cover_image);

		View pdfDownloadStatusContainer = view.findViewById(R.id.pdf_download_status_container);
		ImageView pdfDownloadStatusIcon = (ImageView) view.findViewById(R.id.pdf_download_status_icon);
		TextView pdfDownloadStatusText = (TextView) view.findViewById(R.id.pdf_download_status_text);

		Article article = item.getArticle();
		boolean isPdfDownloaded = isPdfDownloaded(item);
		boolean hasLoadedMetadata = item.getItemData().getState().isMetadataLoaded();

		JournalSubset journalFromCollectionItemMetadata = article.getJournalSubset();
		// A null result means the journal is not in the library holdings; this drives the "no full
		// text" status and the cover click's toast.
		JournalSubset journalFromGlobalLibraryInfo = LibraryController.get().holdings().getJournalByIdOrNull(journalFromCollectionItemMetadata.getJournalId());

		// Downloaded shows a paperclip. Otherwise, with loaded metadata, an embargoed or
		// out-of-subscription issue or a journal missing from the holdings shows the no-full-text
		// warning, and anything else shows requires-internet. Without metadata the status row is
		// hidden.
		if (isPdfDownloaded) {
			pdfDownloadStatusContainer.setVisibility(View.VISIBLE);
			pdfDownloadStatusIcon.setImageDrawable(getAndroidContext().getDrawable(R.drawable.paperclip));
			pdfDownloadStatusText.setText(R.string.collection_item_pdf_downloaded);
		} else {
			if (hasLoadedMetadata) {
				pdfDownloadStatusContainer.setVisibility(View.VISIBLE);

				boolean showNoFullText = article.getIssue().isEmbargoedOrOutsideSubscription() || (journalFromGlobalLibraryInfo == null);

				if (showNoFullText) {
					pdfDownloadStatusIcon.setImageDrawable(getAndroidContext().getDrawable(R.drawable.exclamation_triangle_regular));
					pdfDownloadStatusText.setText(R.string.collection_item_no_full_text);
				} else {
					pdfDownloadStatusIcon.setImageDrawable(getAndroidContext().getDrawable(R.drawable.signal_alt_solid));
					pdfDownloadStatusText.setText(R.string.collection_item_requires_internet);
				}
			} else {
				pdfDownloadStatusContainer.setVisibility(View.GONE);
			}
		}

		if (article.isRestricted()) {
			restrictedTextView.setText(article.restrictionType().stringId());
			restrictedTextView.setVisibility(View.VISIBLE);
		} else {
			restrictedTextView.setVisibility(View.GONE);
		}

		CollectionItem.ArticleDataSubset dataSubset = item.getItemDataSubset();
		// The thumbnail URL from the stored partial data is the cover fallback in both branches
		// below.
		String thumbCoverUrl = dataSubset.journalCoverUrl();

		if (hasLoadedMetadata) {
			JournalSubset journalSubsetFromCitation = article.getJournalSubset();

			JournalSubset journalFromGlobalInfo = LibraryController.get().holdings().getJournalByIdOrNull(
					journalSubsetFromCitation.getJournalId()
			);

			String coverUrl = journalSubsetFromCitation.getCoverImageUrl();

			// The citation's own cover URL takes precedence over the stored thumbnail.
			setJournalCover(getAndroidContext(), journalCover, thumbCoverUrl, coverUrl, journalFromGlobalInfo);

			String journalTitle = article.getJournalSubset().title();

			collectionItemJournalTitle.setVisibility(View.VISIBLE);
			collectionItemArticleTitle.setVisibility(View.VISIBLE);

			collectionItemJournalTitle.setText(journalTitle);
			collectionItemArticleTitle.setText(article.getHtmlStrippedTitle());

			String articleAuthors = article.getArticleAuthors();
			// Empty author or volume strings hide their rows instead of leaving blank lines.
			if (StringUtils.isEmpty(articleAuthors)) {
				collectionItemAuthors.setVisibility(View.GONE);
			} else {
				collectionItemAuthors.setVisibility(View.VISIBLE);
				collectionItemAuthors.setText(articleAuthors);
			}

			String volPagesYearString = article.getVolPagesYearString(getAndroidContext());
			if (StringUtils.isEmpty(volPagesYearString)) {
				collectionItemVol.setVisibility(View.GONE);
			} else {
				collectionItemVol.setVisibility(View.VISIBLE);
				collectionItemVol.setText(volPagesYearString);
			}
		} else {
			/*
				Metadata isn't loaded, so use the partial info stored with the collection item.
				 */
			String articleTitle = dataSubset.articleTitle();
			String journalTitle = dataSubset.journalTitle();

			// Stored titles can hold HTML, so they are stripped the same way as loaded article
			// titles.
			articleTitle = Article.getHtmlStrippedTitle(articleTitle);

			// Passing Journal.NULL rather than null keeps the cover in the accessibility tree,
			// with Journal.NULL's title as its description.
			setJournalCover(getAndroidContext(), journalCover, thumbCoverUrl, "", Journal.NULL);

			// Every text row is hidden first, and each is shown again below only if the partial
			// data supplies it.
			collectionItemArticleTitle.setVisibility(View.GONE);
			collectionItemJournalTitle.setVisibility(View.GONE);
			collectionItemAuthors.setVisibility(View.GONE);
			collectionItemVol.setVisibility(View.VISIBLE);

			// The volume row is reused as a status line, showing a loading message while loading
			// is still under way and an error message otherwise.
			if (item.getItemData().getState().shouldShowLoadingUi()) {
				collectionItemVol.setVisibility(View.VISIBLE);
				collectionItemVol.setText(R.string.loading_article_data);
			} else {
				collectionItemVol.setVisibility(View.VISIBLE);
				collectionItemVol.setText(R.string.loading_article_data_error);
			}

			if (StringUtils.isNotEmpty(articleTitle)) {
				collectionItemArticleTitle.setVisibility(View.VISIBLE);
				collectionItemArticleTitle.setText(articleTitle);
			}

			if (StringUtils.isNotEmpty(journalTitle)) {
				collectionItemJournalTitle.setVisibility(View.VISIBLE);
				collectionItemJournalTitle.setText(journalTitle);
			}
		}

		journalCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is fetched again by hash at click time, so metadata that loaded after
				// this row was bound is seen. The two journal lookups, however, are the values
				// captured when the row was bound.
				CollectionItem currentItem = deepCollection().getItem(itemHash);

				boolean isLoadingMetaData = !currentItem.getItemData().getState().isMetadataLoaded();

				if (isLoadingMetaData) {
					return;
				}

				// Navigation prefers the item's own journal when it is a full Journal, then the
				// library's Journal, then the library entry's typed id; a journal missing from the
				// holdings only shows a toast.
				if (journalFromGlobalLibraryInfo != null) {
					Journal journalFromGlobalInfo;
					if (journalFromCollectionItemMetadata instanceof Journal) {
						journalFromGlobalInfo = (Journal) journalFromCollectionItemMetadata;
					} else if (journalFromGlobalLibraryInfo instanceof Journal) {
						// fall back to the library's journal info
						journalFromGlobalInfo = (Journal) journalFromGlobalLibraryInfo;
					} else {
						journalFromGlobalInfo = null;
					}

					if (journalFromGlobalInfo != null) {
						LibraryController.get().actions().chooseJournalToGoToToc(journalFromGlobalInfo);
					} else {
						// last resort: go by the journal id
						LibraryController.get().actions().chooseJournalToGoToToc(journalFromGlobalLibraryInfo.typedId());
					}
				} else {
					BzApp.get().showLongToastMessage(R.string.publication_not_available);
				}
			}
		});

		// Outside edit mode the checkbox is made invisible and given zero width, so it takes no
		// space, whereas in edit mode it reflects whether the item's hash is selected.
		if (isEditing()) {
			collectionItemCheckBox.setVisibility(View.VISIBLE);
			collectionItemCheckBox.setChecked(isSelected(item.getHash()));
			collectionItemCheckBox.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			collectionItemCheckBox.setLayoutParams(collectionItemCheckBox.getLayoutParams());
		} else {
			collectionItemCheckBox.setVisibility(View.INVISIBLE);
			collectionItemCheckBox.getLayoutParams().width = 0;
			collectionItemCheckBox.setLayoutParams(collectionItemCheckBox.getLayoutParams());
		}

		greyOutViewIfNeeded(view, itemIndex);

		return view;
	}

	/**
	 * sets the journal cover from the journal's cover url, falling back to the thumbnail url or a default cover
	 */
	private static void setJournalCover(Context context, ImageView coverView, String thumbCoverUrl, String journalCoverUrl, JournalSubset journal) {
		String loadThisCover;

		// The journal cover URL wins over the thumbnail; for example, an empty journal URL with a
		// non-empty thumbnail URL loads the thumbnail.
		if (StringUtils.isNotEmpty(journalCoverUrl)) {
			loadThisCover = journalCoverUrl;
		} else if (StringUtils.isNotEmpty(thumbCoverUrl)) {
			loadThisCover = thumbCoverUrl;
		} else {
			loadThisCover = "";
		}

		if (StringUtils.isNotEmpty(loadThisCover)) {
			/*
				If it's already loaded, don't load again.
			 */
			boolean needsLoad;
			// The URL last requested for this ImageView is kept as a tag, so a recycled row
			// showing the same cover skips a reload, while a different URL starts a new
			// asynchronous load.
			String existingCoverLoadUrl = (String) coverView.getTag(R.id.journal_cover_url);

			if (StringUtils.isNotEmpty(existingCoverLoadUrl)) {
				needsLoad = !existingCoverLoadUrl.equals(loadThisCover);
			} else {
				needsLoad = true;
			}

			if (needsLoad) {
				coverView.setTag(R.id.journal_cover_url, loadThisCover);
				JournalCoverImageUtils.loadCoverAsynchronously(coverView, loadThisCover, true);
			}
		} else {
			// With no URL at all, the default cover is shown and the tag is cleared, so any later
			// URL counts as new and is loaded.
			coverView.setImageDrawable(context.getResources().getDrawable(R.drawable.magazine_cover_1));
			coverView.setTag(R.id.journal_cover_url, "");
		}

		// A null journal, which the loaded branch passes when the journal is not in the holdings,
		// hides the cover from accessibility services.
		if (journal != null) {
			coverView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
			coverView.setContentDescription(journal.title());
		} else {
			coverView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		JournalCoverImageUtils.dimJournalCoverIfNeeded(coverView, journal);
	}

	@Override
	public boolean isEmpty() {
		return deepCollection().getItemCount() == 0;
	}

	/**
	 * Read from the controller on every call, so after the chosen collection changes, every method
	 * here reflects the new collection.
	 */
	private DeepCollection deepCollection() {
		return MyArticlesController.get().chosenDeepCollection();
	}
}
