/*
 * Fetches the app's library, journal, issue, article, crawl-step and account data from a REST API
 * and hands each parsed result to a caller-supplied Callback. Each public method builds a V2ApiUrl
 * from endpoint parts and query params and sends an async GET or POST through V2ApiRestUtils. It
 * then reads the JSON payload, usually the "data" key, and turns it into a model object. Most
 * model results pass through onModelCreatedFromSerializedData, which rejects empty models and
 * delivers on the main thread. The token-protected library endpoints write the raw response to a
 * per-library cache. When those endpoints fail for a reason other than the access token, they read
 * a possibly expired cached copy instead. Issue lists need two requests in a fixed order: the full
 * list first, then the current issue, which sets the starting index.
 */
package com.dorvotro.models.v2api;

import android.content.res.Resources;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.caching.AbstractModelCache;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.caching.V2ApiModelCaching;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.ArticleSyncId;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.library.LibraryList;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.crawling.ParsedCrawlSteps;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenRelatedError;
import com.dorvotro.models.v2api.urlparams.V2ApiFilter;
import com.dorvotro.models.v2api.urlparams.V2ApiJournalListFilter;
import com.dorvotro.models.v2api.urlparams.V2ApiJsonSpecInclude;
import com.dorvotro.models.v2api.urlparams.V2ApiLibraryListFilter;
import com.dorvotro.models.v2api.urlparams.V2ApiSingleResponseUrlParam;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.ErrorCounter;
import com.dorvotro.utils.IpAddressWithRangeCheck;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state beyond the cache and the app
 * singletons they reach.
 */
public final class V2ApiModelFetching {

	/**
	 * The private constructor stops anyone from creating an instance.
	 */
	private V2ApiModelFetching() {}

	/**
	 * Needs no access token, so it works before login. A non-empty "data" array becomes a
	 * LibraryList, and failures go straight to the caller with no cache fallback.
	 */
	public static void fetchLibraryList(final Callback<LibraryList> callback) {
		V2ApiRestUtils.getJsonAsync(
			V2ApiUrl.newBuilder()
					.addPath(V2ApiEndpointPart.LIBRARIES)
					.addParam(V2ApiLibraryListFilter.INSTANCE)
					.addParam(V2ApiFilter.newSubscriptionActiveFilter())
					.build(),
			V2ApiAuthLevel.TOKEN_NOT_REQUIRED,
			Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
			new Callback<CacheableJsonObject>() {
				@Override
				public void onSuccess(CacheableJsonObject v2ApiResult) {
					try {
						JSONArray libraryArray = v2ApiResult.jsonObject.optJSONArray("data");
						// An empty array is reported as a NotFoundException rather than passed on
						// as an empty list.
						if (libraryArray.length() > 0) {
							onModelCreatedFromSerializedData(new LibraryList(libraryArray), callback);
						} else {
							onFailure(exceptionForEmptyModel("Library list"));
						}
					}
					catch (JSONException jsonException) {
						// Parse errors go through the same onFailure as transport errors, so the
						// caller sees a single failure path.
						onFailure(jsonException);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onFailure(throwable);
				}
			}
		);
	}

	/**
	 * The login filter can return several libraries, so the code scans for the entry whose id
	 * equals libraryIdentifier rather than taking the first one.
	 */
	public static void fetchLibraryLoginInfo(final int libraryIdentifier, final Callback<LibraryLoginInfo> callback) {
		V2ApiRestUtils.getJsonAsync(
			V2ApiUrl.newBuilder()
					.addPath(V2ApiEndpointPart.LIBRARIES)
					.addParam(V2ApiFilter.newLibraryLoginFilter(libraryIdentifier))
					.build(),
			V2ApiAuthLevel.TOKEN_NOT_REQUIRED,
			Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
			new Callback<CacheableJsonObject>() {
				@Override
				public void onSuccess(CacheableJsonObject v2ApiResult) {
					try {
						JSONArray libraryArray = v2ApiResult.jsonObject.optJSONArray("data");
						if (libraryArray.length() > 0) {
							JSONObject libraryObject;
							int currentId;
							// The first match wins, and the return stops the not-found failure
							// below from also firing. For example, with data [{id 7},{id 12}] and
							// identifier 12, the second object is parsed.
							for (int arrayIndex = 0; arrayIndex < libraryArray.length(); arrayIndex += 1) {
								libraryObject = libraryArray.getJSONObject(arrayIndex);
								currentId = V2ApiParsingUtils.getId(libraryObject);
								if (libraryIdentifier == currentId) {
									onModelCreatedFromSerializedData(new LibraryLoginInfo(libraryObject), callback);
									return;
								}
							}
							// Reached when the array has entries but none carries the requested
							// id.
							onFailure(exceptionForEmptyModel("Login info"));
						} else {
							onFailure(exceptionForEmptyModel("Login info"));
						}
					}
					catch (JSONException jsonException) {
						onFailure(jsonException);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onFailure(throwable);
				}
			}
		);
	}

	/**
	 * Sends a token-required GET to libraries/{id}, where "data" is a single object rather than an
	 * array.
	 */
	public static void fetchTopLevelLibraryData(final int libraryIdentifier, final Callback<Library> callback) {
		V2ApiRestUtils.getJsonAsync(
			V2ApiUrl.newBuilder()
					.addPath(V2ApiEndpointPart.LIBRARIES)
					.addPath(new V2ApiEndpointPart.Instance(libraryIdentifier))
					.build(),
			V2ApiAuthLevel.TOKEN_REQUIRED,
			Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
			new Callback<CacheableJsonObject>() {
				@Override
				public void onSuccess(CacheableJsonObject v2ApiResult) {
					try {
						JSONObject libraryDataObject = v2ApiResult.jsonObject.optJSONObject("data");
						if (libraryDataObject.length() > 0) {
							Library jsonParsedLibrary = new Library(libraryDataObject);
							// The cache is written only after the Library constructor has
							// succeeded, so a response that cannot be parsed is never stored. The
							// raw JSON is stored under a per-library key that the fallback below
							// reads back.
							V2ApiModelCaching.writeToCache(
								V2ApiModelCaching.topLevelLibraryDataKey(libraryIdentifier),
								v2ApiResult.rawJson
							);
							onModelCreatedFromSerializedData(jsonParsedLibrary, callback);
						} else {
							onFailure(exceptionForEmptyModel("Top level library data"));
						}
					}
					catch (JSONException jsonException) {
						// This onFailure is the anonymous class's own method, so parse errors and
						// empty data also trigger the cache fallback, not just network errors.
						onFailure(jsonException);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					// Token-related errors reach the caller unchanged. Any other failure reads the
					// cached copy, even an expired one, and that read completes the same callback.
					onFailureForEndpointThatRequiresToken(
						throwable,
						callback,
						new Runnable() {
							@Override
							public void run() {
								V2ApiModelCaching.readTopLevelLibraryDataFromCache(
									libraryIdentifier,
									AbstractModelCache.ExpirationMode.USE_EXPIRED_CACHE_HIT,
									callback
								);
							}
						}
					);
				}
			}
		);
	}

	/**
	 * Requests libraries/{id} followed by the journal-taxonomy segment. The root node is built
	 * from the "attributes" object inside "data".
	 */
	public static void fetchLibraryTaxonomy(final int libraryIdentifier, final Callback<AbstractLibraryTaxonomyNode> callback) {
		V2ApiRestUtils.getJsonAsync(
				V2ApiUrl.newBuilder()
						.addPath(V2ApiEndpointPart.LIBRARIES)
						.addPaths(new V2ApiEndpointPart.Instance(libraryIdentifier), V2ApiEndpointPart.JOURNAL_TAXONOMY.instance())
						.build(),
				V2ApiAuthLevel.TOKEN_REQUIRED,
				Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
				new Callback<CacheableJsonObject>() {
					@Override
					public void onSuccess(CacheableJsonObject v2ApiResult) {
						try {
							JSONObject taxonomyDataObject = v2ApiResult.jsonObject.optJSONObject("data");
							if (taxonomyDataObject.length() > 0) {
								AbstractLibraryTaxonomyNode rootNode = AbstractLibraryTaxonomyNode.newRootNode(taxonomyDataObject.optJSONObject("attributes"));
								V2ApiModelCaching.writeToCache(
										V2ApiModelCaching.taxonomyKey(libraryIdentifier),
										v2ApiResult.rawJson
								);
								onModelCreatedFromSerializedData(rootNode, callback);
							} else {
								onFailure(exceptionForEmptyModel("Library taxonomy"));
							}
						}
						catch (Throwable jsonException) {
							onFailure(jsonException);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						onFailureForEndpointThatRequiresToken(
								throwable,
								callback,
								new Runnable() {
									@Override
									public void run() {
										V2ApiModelCaching.readTaxonomyFromCache(
												libraryIdentifier,
												AbstractModelCache.ExpirationMode.USE_EXPIRED_CACHE_HIT,
												callback
										);
									}
								}
						);
					}
				}
		);
	}

	/**
	 * The single-response param and the journal-list filter shape the holdings response. The
	 * result is cached per library just like the top-level data.
	 */
	public static void fetchLibraryJournalHoldings(final int libraryIdentifier, final Callback<LibraryJournalHoldings> callback) {
		V2ApiRestUtils.getJsonAsync(
			V2ApiUrl.newBuilder()
					.addPath(V2ApiEndpointPart.LIBRARIES)
					.addPaths(new V2ApiEndpointPart.Instance(libraryIdentifier), V2ApiEndpointPart.JOURNALS.instance())
					.addParam(V2ApiSingleResponseUrlParam.INSTANCE)
					.addParam(V2ApiJournalListFilter.INSTANCE)
					.build(),
			V2ApiAuthLevel.TOKEN_REQUIRED,
			Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
			new Callback<CacheableJsonObject>() {
				@Override
				public void onSuccess(CacheableJsonObject v2ApiResult) {
					try {
						JSONArray holdingsArray = v2ApiResult.jsonObject.optJSONArray("data");
						if (holdingsArray.length() > 0) {
							LibraryJournalHoldings libraryJournals = new LibraryJournalHoldings(holdingsArray);
							// Runs only after LibraryJournalHoldings has been built, so only a
							// parseable response is cached.
							V2ApiModelCaching.writeToCache(
								V2ApiModelCaching.journalHoldingsKey(libraryIdentifier),
								v2ApiResult.rawJson
							);
							onModelCreatedFromSerializedData(libraryJournals, callback);
						} else {
							onFailure(exceptionForEmptyModel("Library journal holdings list"));
						}
					}
					catch (JSONException jsonException) {
						onFailure(jsonException);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					onFailureForEndpointThatRequiresToken(
						throwable,
						callback,
						new Runnable() {
							@Override
							public void run() {
								V2ApiModelCaching.readJournalHoldingsFromCache(
									libraryIdentifier,
									AbstractModelCache.ExpirationMode.USE_EXPIRED_CACHE_HIT,
									callback
								);
							}
						}
					);
				}
			}
		);
	}

	/**
	 * Filters the journals endpoint by one journal id and asks for results on the main thread.
	 * Failures get no cache fallback.
	 */
	public static void fetchJournal(JournalId journalId, final Callback<Journal> callback){
		V2ApiRestUtils.getJsonAsync(
				V2ApiEndpointPart.JOURNALS.getFullUrl(V2ApiFilter.newJournalFilter(Lists.newArrayList(journalId.raw()))),
				V2ApiAuthLevel.TOKEN_REQUIRED,
				Threading.ThreadingMode.RETURN_ON_MAIN_THREAD,
				new Callback<CacheableJsonObject>() {
					@Override
					public void onSuccess(CacheableJsonObject v2ApiResult) {
						try {
							// getJSONArray throws when "data" is missing, and that exception lands
							// in the catch below.
							JSONArray array = v2ApiResult.jsonObject.getJSONArray("data");
							// The callback fires once for each journal in the array, so a response
							// holding several journals reaches it several times.
							for(int ii = 0; ii < array.length(); ii++) {
								onModelCreatedFromSerializedData(Journal.newV2ApiJournal(array.getJSONObject(ii)), callback);
							}
						}
						catch(Throwable throwable) {
							onFailure(throwable);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.onFailure(throwable);
					}
				}
		);
	}

	/**
	 * Runs the first of two chained requests, for libraries/{lib}/journals/{journal}/issues. It
	 * reads the "issues" key rather than "data", and builds the Issues in response order. The
	 * callback is only completed by fetchCurrentIssue or by a failure here.
	 */
	public static void fetchIssueList(final int libraryIdentifier,
									  final Issue aipIssue,
									  final Journal journalForIssues,
									  final Callback<V2ApiIssuesPage> callback) {
		V2ApiRestUtils.getJsonAsync(
			V2ApiUrl.newBuilder()
					.addPath(V2ApiEndpointPart.LIBRARIES)
					.addPaths(new V2ApiEndpointPart.Instance(libraryIdentifier), V2ApiEndpointPart.JOURNALS.instance())
					.addPaths(new V2ApiEndpointPart.Instance(journalForIssues.typedId().toInt()), V2ApiEndpointPart.ISSUES.instance())
					.build(),
			V2ApiAuthLevel.TOKEN_REQUIRED,
			Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
			new Callback<CacheableJsonObject>() {
				@Override
				public void onSuccess(CacheableJsonObject v2ApiResult) {
					try {
						JSONArray issueJsonList = v2ApiResult.jsonObject.optJSONArray("issues");
						if (issueJsonList != null && issueJsonList.length() > 0) {
							List<Issue> listOfIssues = new ArrayList<>();
							for (int index = 0, length = issueJsonList.length(); index < length; index += 1) {
								listOfIssues.add(Issue.newV2ApiIssue(issueJsonList.getJSONObject(index), journalForIssues));
							}
							// The articles-in-press issue is put at index 0 only when some of its
							// articles are loaded. This shifts every other issue by one, and
							// fetchCurrentIssue searches this final list so its index matches.
							if(aipIssue.hasAtLeastSomeArticlesLoaded()){
								listOfIssues.add(0, V2ApiIssuesPage.returnNewAipInstanceWithEmbargoStatusIfNecessary(journalForIssues, listOfIssues, aipIssue));
							}
							fetchCurrentIssue(libraryIdentifier, listOfIssues, journalForIssues, callback);
						} else {
							onFailure(exceptionForEmptyModel("Issue List"));
						}
					}
					catch (Throwable jsonException) {
						onFailure(jsonException);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					// Failures here, including parse errors routed from the catch above, are
					// delivered on the main thread.
					Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callFailureOnAppropriateThread(throwable, callback);
				}
			}
		);
	}

	/**
	 * Sends the second request, to the same issues path plus a CURRENT segment, and finds where
	 * the current issue sits in rawIssueList. For example, with current id 4512 and a list of
	 * [AIP, 4513, 4512], the index is 2.
	 */
	private static void fetchCurrentIssue(final int libraryIdentifier,
										  final List<Issue> rawIssueList,
										  final Journal journalForIssues,
										  final Callback<V2ApiIssuesPage> controllerCallback) {
		V2ApiRestUtils.getJsonAsync(
			V2ApiUrl.newBuilder()
					.addPath(V2ApiEndpointPart.LIBRARIES)
					.addPaths(new V2ApiEndpointPart.Instance(libraryIdentifier), V2ApiEndpointPart.JOURNALS.instance())
					.addPaths(new V2ApiEndpointPart.Instance(journalForIssues.typedId().toInt()), V2ApiEndpointPart.ISSUES.instance())
					.addPath(V2ApiEndpointPart.CURRENT)
					.build(),
			V2ApiAuthLevel.TOKEN_REQUIRED,
			Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
			new Callback<CacheableJsonObject>() {
				@Override
				public void onSuccess(CacheableJsonObject v2ApiResult) {
					try {
						JSONArray currentIssueJsonList = v2ApiResult.jsonObject.optJSONArray("issues");
						if (currentIssueJsonList != null && currentIssueJsonList.length() > 0) {
							// Re-checks what the outer condition already guaranteed, so the inner
							// else branch cannot be reached.
							if (currentIssueJsonList.length() > 0) {
								int currentIssueIndex = -1;
								// Prefixing "" turns the int id into a String, because
								// typedId().raw() is compared as a String.
								String currentIssueIdentifier = "" + V2ApiParsingUtils.getId(currentIssueJsonList.getJSONObject(0));
								for (int i = 0; i < rawIssueList.size(); i += 1) {
									if (rawIssueList.get(i).typedId().raw().equals(currentIssueIdentifier)) {
										currentIssueIndex = i;
										break;
									}
								}
								// When the current issue is missing from the list, the code goes
								// to onFailure, which picks a default index rather than failing.
								if (currentIssueIndex >= 0) {
									onModelCreatedFromSerializedData(new V2ApiIssuesPage(rawIssueList, currentIssueIndex), controllerCallback);
								} else {
									onFailure(exceptionForEmptyModel("Current Issue Not Found"));
								}
							} else {
								onFailure(exceptionForEmptyModel("Issue List"));
							}
						} else {
							onFailure(exceptionForEmptyModel("Issue List"));
						}
					}
					catch (Throwable jsonException) {
						onFailure(jsonException);
					}
				}

				// Every failure ends in a successful page instead of reaching the caller, whether
				// it is a network error, a parse error or a missing current issue. The index comes
				// from the library LibraryController currently holds, not from libraryIdentifier.
				@Override
				public void onFailure(Throwable throwable) {
					// fall back to the library's default issue strategy
					final int indexForAnyLoadedLibrarysStrategy = LibraryController.get().library().defaultIssue.getIndexOfFirstIssueToDisplay(rawIssueList);
					onModelCreatedFromSerializedData(new V2ApiIssuesPage(rawIssueList, indexForAnyLoadedLibrarysStrategy), controllerCallback);
				}
			}
		);
	}

	/**
	 * Picks one of two URL shapes. Articles-in-press use the ARTICLES_IN_PRESS URL with the
	 * library and journal parts. Any other issue uses libraries/{lib}/issues/{issue}/articles.
	 * Both carry the issue's pagination cursor, so repeated calls fetch later pages.
	 */
	public static void fetchIssueArticles(final int libraryIdentifier,
										  final Issue targetIssue,
										  final Callback<V2ApiArticlesPage> callback) {

		V2ApiRestUtils.getJsonAsync(
				targetIssue.isForArticlesInPress() ?
						V2ApiEndpointPart.ARTICLES_IN_PRESS.getFullUrl(targetIssue.typedId().paginationCursor(),
								V2ApiEndpointPart.LIBRARIES.instance(libraryIdentifier),
								V2ApiEndpointPart.JOURNALS.instance(targetIssue.getJournalSubset().typedId().toInt())) :
				V2ApiUrl.newBuilder()
					.addPath(V2ApiEndpointPart.LIBRARIES)
					.addPaths(new V2ApiEndpointPart.Instance(libraryIdentifier), V2ApiEndpointPart.ISSUES.instance())
					.addPaths(new V2ApiEndpointPart.Instance(targetIssue.typedId().toInt()), V2ApiEndpointPart.ARTICLES.instance())
					.addParam(targetIssue.typedId().paginationCursor())
					.build(),
				V2ApiAuthLevel.TOKEN_REQUIRED,
				Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
				new Callback<CacheableJsonObject>() {
					@Override
					public void onSuccess(CacheableJsonObject v2ApiResult) {
						try {
							JSONArray articleJsonList = v2ApiResult.jsonObject.optJSONArray("data");
							// A page with no articles is reported as a failure, not as an empty
							// page.
							if (articleJsonList.length() > 0) {
								// The whole response object is passed in, not just "data", so the
								// parser can read the other top-level keys.
								final V2ApiArticlesPage articlesPage = V2ApiParsingUtils.parseV2Articles(v2ApiResult.jsonObject, targetIssue);
								onModelCreatedFromSerializedData(articlesPage, callback);
							} else {
								onFailure(exceptionForEmptyModel("Article List"));
							}
						}
						catch (Throwable jsonException) {
							onFailure(jsonException);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.onFailure(throwable);
					}
				}
		);
	}

	/**
	 * Token-related errors go to the caller. Every other failure runs fetchDataFromCacheTask,
	 * which is given the same callback and must complete it itself.
	 */
	private static void onFailureForEndpointThatRequiresToken(Throwable throwable,
															  Callback<?> callback,
															  Runnable fetchDataFromCacheTask) {
		if (throwable instanceof V2ApiAccessTokenRelatedError) {
			callback.onFailure(throwable);
		} else {
			fetchDataFromCacheTask.run();
		}
	}

	//===========================
	// CRAWLSTEPS ENDPOINT
	//===========================

	public static V2ApiUrl getCrawlstepEndpointUrl(int libraryId) {
		// Builds a libraries/{id} URL with CRAWLSTEPS passed to build(). It is public and is also
		// the URL fetchCrawlSteps requests.
		return V2ApiUrl.newBuilder().
				addPath(V2ApiEndpointPart.LIBRARIES.instance(libraryId))
				.build(V2ApiEndpointPart.CRAWLSTEPS);
	}

	//===========================
	// EMAIL NOTIFICATION ENDPOINT
	//===========================
	private static V2ApiUrl notificationStatusUrl() {
		// Both the GET refresh and the POST update below use this users/notification-status URL.
		return V2ApiUrl.newBuilder()
				.addPath(V2ApiEndpointPart.USERS)
				.addPath(V2ApiEndpointPart.NOTIFICATION_STATUS)
				.build();
	}

	/**
	 * Sends the rate's postBody and ignores the response body. Success and failure are both moved
	 * to the main thread when needed, so the callback runs there either way.
	 */
	public static void postNewEmailNotificationStatus(EmailNotificationRate emailNotificationRate,
													  final Callback<Void> callback) {
		V2ApiRestUtils.postWithJsonCallback(notificationStatusUrl(),
				emailNotificationRate.postBody(),
				V2ApiAuthLevel.TOKEN_REQUIRED,
				new Callback<CacheableJsonObject>() {
					@Override
					public void onSuccess(CacheableJsonObject parsedSuccessResponse) {
						Threading.postToMainIfNeeded(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(null);
							}
						});
					}

					@Override
					public void onFailure(final Throwable throwable) {
						Threading.postToMainIfNeeded(new Runnable() {
							@Override
							public void run() {
								callback.onFailure(throwable);
							}
						});
					}
				});
	}

	/**
	 * Does nothing when the user is not authenticated: no request is sent and onSuccess is not
	 * run. On a failed request it only logs, so onSuccess runs only after a successful response.
	 */
	public static void refreshEmailNotificationStatusIfAuthed(final Runnable onSuccess) {
		if (!BzApp.get().getBzAuthManager().isUserBzAuthed()) {
			return;
		}

		V2ApiRestUtils.getJsonAsync(notificationStatusUrl(),
				V2ApiAuthLevel.TOKEN_REQUIRED,
				Threading.ThreadingMode.RETURN_ON_MAIN_THREAD,
				new Callback<CacheableJsonObject>() {
					@Override
					public void onSuccess(CacheableJsonObject cacheableJsonObject) {
						final String digestStringValue = cacheableJsonObject.jsonObject.optString("digestEmailStatus");
						// Reads the value under "digestEmailStatus" and stores it as the current
						// rate before the caller's Runnable runs, so the Runnable sees the new
						// value.
						EmailNotificationRate.fromRaw(digestStringValue).storeAsCurrentValue();
						onSuccess.run();
					}

					@Override
					public void onFailure(Throwable throwable) {
						Logger.e(V2ApiModelFetching.class, "Could not refresh email notification status.");
					}
				});
	}

	//====================
	//CRAWLSTEPS
	//====================

	public static void fetchCrawlSteps(final int libraryId, final Callback<ParsedCrawlSteps> callback) {
		// Uses getResponseBody instead of getJsonAsync because ParsedCrawlSteps parses the raw
		// response text itself. It sends a GET with an empty body.
		V2ApiRestUtils.getResponseBody(
				getCrawlstepEndpointUrl(libraryId),
				V2ApiAuthLevel.TOKEN_REQUIRED,
				Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
				V2ApiRestUtils.HttpRequestMethod.GET,
				"",
				new Callback<String>() {

					@Override
					public void onSuccess(String rawResponseContent) {
						onModelCreatedFromSerializedData(new ParsedCrawlSteps(libraryId, rawResponseContent), callback);
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.onFailure(throwable);
					}
				}
		);
	}

	/**
	 * Hits mobile API to retrieve article, includes associated journal and issue data
	 * @param articleSyncId syncId to hit the API with
	 * @param callback callback to be used for onComplete handling
	 */
	public static void fetchIndividualArticle(ArticleSyncId articleSyncId, final Callback<Article> callback){
		// Filters by this one sync id and asks for the related issue and journal, so they arrive
		// in the response's "included" array.
		List<String> filterIds = new ArrayList<>();
		filterIds.add(articleSyncId.raw());
		final V2ApiUrl url = V2ApiEndpointPart.ARTICLES.getFullUrl(V2ApiFilter.newArticleFilter(filterIds), new V2ApiJsonSpecInclude("issue", "journal"));
		V2ApiRestUtils.getJsonAsync(
				url,
				V2ApiAuthLevel.TOKEN_REQUIRED,
				Threading.ThreadingMode.RETURN_ON_MAIN_THREAD,
				new Callback<CacheableJsonObject>() {
					@Override
					public void onSuccess(CacheableJsonObject cacheableJsonObject) {
						try {
							// getJSONArray throws when "included" is absent, so that case reaches
							// the catch below rather than the null branch.
							final JSONArray includedNetworkObject = cacheableJsonObject.jsonObject.getJSONArray("included");
							if(includedNetworkObject != null){
								// stub in an error counter
								final ErrorCounter errorCounter = new ErrorCounter();

								// parse the submodels (Journal and Issue)
								final List<Journal> journals = V2ApiParsingUtils.parseV2Journals(includedNetworkObject);
								// Journals are parsed first because issues are linked to them, and
								// articles are linked to both.
								final List<Issue> issues = V2ApiParsingUtils.parseV2Issues(errorCounter, url, includedNetworkObject, journals);

								// parse the out model (article)
								final V2ApiArticlesPage v2Articles = V2ApiParsingUtils.parseV2Articles(errorCounter, url, BzApp.get(), cacheableJsonObject.jsonObject, issues, journals);

								// check for parse mismatch errors
								if(errorCounter.hasError()){
									Events.sendAnalyticsParsingError(errorCounter);
								}

								if(v2Articles.count() > 0){

									// ensure that the proper article is returned
									for(Article article : v2Articles.rawItems()){
										if(article.typedId().equals(articleSyncId)){
											callback.onSuccess(article);
											return;
										}
									}
									final String failureMessage = "Article with syncId " + articleSyncId + " not found in response.";
									callback.onFailure(new NullPointerException(failureMessage));
								}
								else {
									callback.onFailure(new NullPointerException("No items found in response."));
								}
							}
							else {
								callback.onFailure(new NullPointerException("Nothing included in multiple article endpoint result."));
							}
						}
						catch (Throwable t){
							callback.onFailure(t);
						}
					}

					@Override
					public void onFailure(final Throwable throwable) {
						// Failures are always posted to the main thread, whichever thread the REST
						// layer reports them on.
						Threading.postToMain(new Runnable() {
							@Override
							public void run() {
								callback.onFailure(throwable);
							}
						});
					}
				}
		);
	}

	/**
	 * Posts to sso/login with a body built from the library id and returns the "ssoGateway" URL
	 * string.
	 */
	public static void fetchSsoGateway(final int libraryId, final Callback<String> callback) {
		final V2ApiUrl url = V2ApiUrl.newBuilder().addPath(V2ApiEndpointPart.SSO).addPath(V2ApiEndpointPart.LOGIN).build();
		// Exceptions thrown while building the body or starting the POST are caught here and
		// delivered on the main thread, so the caller gets them asynchronously like any other
		// failure.
		try {
			V2ApiRestUtils.postWithJsonCallback(
					url,
					V2ApiAccessToken.newSsoLoginRequestBody(libraryId),
					V2ApiAuthLevel.TOKEN_REQUIRED,
					new Callback<CacheableJsonObject>() {
						@Override
						public void onSuccess(CacheableJsonObject cacheableJsonObject) {
							final String ssoGateway = cacheableJsonObject.jsonObject.optString("ssoGateway");
							// isNotEmpty treats both null and a zero-length string as missing, and
							// either case becomes a failure.
							if(StringUtils.isNotEmpty(ssoGateway)){
								callback.onSuccess(ssoGateway);
							}
							else {
								callback.onFailure(new Exception("Field ssoGateway came up missing or empty."));
							}
						}

						@Override
						public void onFailure(Throwable throwable) {
							callback.onFailure(throwable);
						}
					}
			);
		}
		catch (final Throwable throwable){
			Threading.postToMain(new Runnable() {
				@Override
				public void run() {
					callback.onFailure(throwable);
				}
			});
		}
	}

	/**
	 * Posts to libraries/{id} with a check-IP segment and no request body. A missing
	 * ipWithinRanges counts as false, and a missing requestIp takes the NOT_APPLICABLE constant's
	 * value.
	 */
	public static void checkIpRange(final int libraryId, final Callback<IpAddressWithRangeCheck> callback) {
		final V2ApiUrl url = V2ApiUrl.newBuilder().addPath(V2ApiEndpointPart.LIBRARIES).addPaths(new V2ApiEndpointPart.Instance(libraryId), V2ApiEndpointPart.CHECK_IP.instance()).build();
		V2ApiRestUtils.postWithJsonCallback(
				url,
				V2ApiAuthLevel.TOKEN_REQUIRED,
				new Callback<CacheableJsonObject>() {
					@Override
					public void onSuccess(CacheableJsonObject parsedSuccessResponse) {
						final boolean ipWithinRanges = parsedSuccessResponse.jsonObject.optBoolean("ipWithinRanges", false);
						final String requestIp = parsedSuccessResponse.jsonObject.optString("requestIp", IpAddressWithRangeCheck.NOT_APPLICABLE.requestIp);
						final IpAddressWithRangeCheck ipRangeCheck = new IpAddressWithRangeCheck(requestIp, ipWithinRanges);
						callback.onSuccess(ipRangeCheck);
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.onFailure(throwable);
					}
				}
		);
	}

	/**
	 * Uses Android's Resources.NotFoundException to mark an empty result, with a message of the
	 * form "<type> came up empty". For example, "Library list" gives "Library list came up empty".
	 */
	private static Throwable exceptionForEmptyModel(String modelSimpleType) {
		return new Resources.NotFoundException(modelSimpleType + " came up empty");
	}

	/**
	 * Takes the label from the model's runtime class name, so a subclass is named by its own
	 * simple name.
	 */
	private static Throwable exceptionForEmptyModel(V2ApiFetchedModel model) {
		return exceptionForEmptyModel(model.getClass().getSimpleName());
	}

	/**
	 * Every parsed model passes this check: an empty model becomes a failure named after its
	 * class. Both results are delivered with RETURN_ON_MAIN_THREAD, whatever threading mode the
	 * original request asked for.
	 */
	private static <T_LibraryModel extends V2ApiFetchedModel>
	void onModelCreatedFromSerializedData(final T_LibraryModel newModelFromSerializedData, final Callback<T_LibraryModel> callback) {
		if (!newModelFromSerializedData.isEmpty()) {
			Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callSuccessOnAppropriateThread(newModelFromSerializedData, callback);
		}
		else {
			Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callFailureOnAppropriateThread(exceptionForEmptyModel(newModelFromSerializedData), callback);
		}
	}

	/**
	 * Picks the BPS_TOKENS endpoint when the subscription is a BPS library and API_TOKENS
	 * otherwise, then posts the existing token. The raw JSON response is passed through unparsed.
	 */
	public static void refreshUserInformation(Library subscription, String accessToken, final Callback<CacheableJsonObject> callback) {
		try {
			V2ApiRestUtils.postWithJsonCallback(
					(subscription.isBpsLibrary ? V2ApiEndpointPart.BPS_TOKENS : V2ApiEndpointPart.API_TOKENS).getFullUrl(),
					V2ApiAccessToken.newExistingTokenRequestBody(subscription, accessToken),
					V2ApiAuthLevel.TOKEN_NOT_REQUIRED,
					new Callback<CacheableJsonObject>() {
						@Override
						public void onSuccess(CacheableJsonObject cacheableJsonObject) {
							callback.onSuccess(cacheableJsonObject);
						}

						@Override
						public void onFailure(Throwable throwable) {
							callback.onFailure(throwable);
						}
					});
		} catch (JSONException exception) {
			callback.onFailure(exception);
		}
	}
}
