package com.dorvotro.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.dorvotro.BuildConfig;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.DefaultLibraryControllerInjections;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.models.analytics.AnalyticsManager;
import com.dorvotro.models.analytics.CrashReporting;
import com.dorvotro.models.analytics.DefaultAnalyticsManagerDelegate;
import com.dorvotro.models.auth.BzAuthManager;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.collection.DefaultCollectionsAppDelegate;
import com.dorvotro.models.collection.DefaultCollectionsDatabaseDelegate;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.models.crawling.ArticleContentResolver;
import com.dorvotro.models.crawling.CrawlJobQueue;
import com.dorvotro.models.crawling.CrawlListener;
import com.dorvotro.models.crawling.CrawlStepsRequestsContext;
import com.dorvotro.models.crawling.DefaultCrawlJobDelegate;
import com.dorvotro.models.crawling.RateLimitingTokenBucket;
import com.dorvotro.models.notifications.DefaultNotificationManagerDatabaseDelegate;
import com.dorvotro.models.notifications.NotificationAlarmUtils;
import com.dorvotro.models.notifications.UnreadsNotificationManager;
import com.dorvotro.models.v2api.V2ApiAccessTokenFetcher;
import com.dorvotro.utils.Threading;
import com.dorvotro.view.activities.BaseActivity;
import com.dorvotro.view.activities.EntryPointActivity;

import java.lang.ref.WeakReference;

/**
 * The application: creates the app-wide objects (controllers, managers, queues) once, and follows
 * the activities so the controllers can reach the latest created and the foregrounded one.
 */
public class BzApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String SHARED_PREFS_NAME = "App_Preferences";
    private static final String PREF_KEY__DEVELOPER_OPTIONS_VISIBLE = "DEVELOPER_OPTIONS_VISIBLE";

    /**
     * Crawl jobs may start up to 5 at once, then one more every 4 s.
     */
    private static final RateLimitingTokenBucket.Config CRAWL_RATE_LIMIT = new RateLimitingTokenBucket.Config() {
        @Override
        public int maxCapacity() {
            return 5;
        }

        @Override
        public long refillRateInMillis() {
            return 4000;
        }

        @Override
        public long recheckRateInMillis() {
            return 250;
        }
    };

    private static BzApp sInstance;

    private BzAuthManager mBzAuthManager;
    private DatabaseManager mDatabaseManager;
    private AnalyticsManager mAnalyticsManager;
    private V2ApiAccessTokenFetcher mTokenManager;
    private CrawlJobQueue mCrawlJobQueue;
    private CrawlStepsRequestsContext mCrawlStepsRequestsContext;
    private LibraryController mLibraryController;
    private UnreadsNotificationManager mUnreadsNotificationManager;
    private boolean mForegroundOnlyLibrariesInitialized = false;

    private WeakReference<Activity> mLatestCreatedActivity = new WeakReference<>(null);
    private WeakReference<Activity> mLatestCreatedActivityExceptEntryPoint = new WeakReference<>(null);
    private WeakReference<Activity> mForegroundedActivity = new WeakReference<>(null);
    private int mStartedActivityCount = 0;

    public static BzApp get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(this);

        mAnalyticsManager = new AnalyticsManager(new DefaultAnalyticsManagerDelegate(this));
        mBzAuthManager = new BzAuthManager();
        mTokenManager = new V2ApiAccessTokenFetcher();
        mDatabaseManager = DatabaseManager.newInstance();
        BookshelfManager.onAppStartUp(new BookshelfManager.DefaultAppDelegate());
        CollectionManager.onAppStartUp(new DefaultCollectionsAppDelegate(), new DefaultCollectionsDatabaseDelegate());
        mCrawlJobQueue = new CrawlJobQueue(new DefaultCrawlJobDelegate(), CRAWL_RATE_LIMIT);
        mLibraryController = DefaultLibraryControllerInjections.newDefaultLibraryController();
        mUnreadsNotificationManager = new UnreadsNotificationManager(this, new DefaultNotificationManagerDatabaseDelegate());
        NotificationAlarmUtils.onAppStartupOrDeviceBootOrNotificationsEnabled();
    }

    /**
     * Ends what onCreate started that outlives the application object (an emulated process, such
     * as Robolectric's, creates the next one in the same JVM).
     */
    @Override
    public void onTerminate() {
        CollectionManager.onAppDestroy();
        super.onTerminate();
    }

    //------------------------------------------------------
    // App-wide objects
    //------------------------------------------------------

    public BzAuthManager getBzAuthManager() {
        return mBzAuthManager;
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return mAnalyticsManager;
    }

    public V2ApiAccessTokenFetcher getTokenManager() {
        return mTokenManager;
    }

    public CrawlJobQueue getCrawlJobQueue() {
        return mCrawlJobQueue;
    }

    public LibraryController libraryController() {
        return mLibraryController;
    }

    public UnreadsNotificationManager unreadsNotificationMngr() {
        return mUnreadsNotificationManager;
    }

    /**
     * Built on first use for the current library, and kept until reset (library change, sign-in or
     * sign-out).
     */
    public synchronized CrawlStepsRequestsContext getCrawlStepsRequestsContext() {
        if (mCrawlStepsRequestsContext == null) {
            mCrawlStepsRequestsContext = new CrawlStepsRequestsContext(this, libraryController().library());
        }
        return mCrawlStepsRequestsContext;
    }

    public synchronized void resetCrawlStepsRequestsContext() {
        mCrawlStepsRequestsContext = null;
    }

    public ArticleContentResolver buildResolver(Activity activity, Article article, CrawlListener.CrawlTarget crawlTarget) {
        return new ArticleContentResolver(activity, article, crawlTarget);
    }

    /**
     * Called when the library controller starts in the foreground (not for background work such
     * as a notification alarm). Runs once.
     */
    public void initializeForegroundOnlyLibraries() {
        if (mForegroundOnlyLibrariesInitialized) {
            return;
        }
        mForegroundOnlyLibrariesInitialized = true;
        CrashReporting.init();
        GlobalState.initializeRadaeePdfLibrary(this);
    }

    public ApiEnvInfo getApiEnv() {
        return ApiEnvInfo.fromPreferences(getResources(), getSharedPreferences());
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isRunningUnitTests() {
        return Boolean.getBoolean("dorvotro.runningUnitTests");
    }

    public boolean areDeveloperOptionsVisible() {
        return getSharedPreferences().getBoolean(PREF_KEY__DEVELOPER_OPTIONS_VISIBLE, BuildConfig.DEBUG);
    }

    public void setDeveloperOptionsVisible(boolean visible) {
        getSharedPreferences().edit().putBoolean(PREF_KEY__DEVELOPER_OPTIONS_VISIBLE, visible).apply();
    }

    //------------------------------------------------------
    // Toasts
    //------------------------------------------------------

    public void showShortToastMessage(int textId) {
        showShortToastMessage(getString(textId));
    }

    public void showShortToastMessage(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showLongToastMessage(int textId) {
        showLongToastMessage(getString(textId));
    }

    public void showLongToastMessage(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    /**
     * Callers may be on any thread; a toast is shown from the main thread.
     */
    private void showToast(final String text, final int duration) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BzApp.this, text, duration).show();
            }
        });
    }

    //------------------------------------------------------
    // Activities
    //------------------------------------------------------

    /**
     * BaseActivity calls this at the end of its onCreate. State changes reach only activities that
     * exist, so once the new screen's onCreate is done it is handed the library state it missed,
     * unless a later change has reached it meanwhile.
     */
    public void onActivityCreated(final Activity activity) {
        mLatestCreatedActivity = new WeakReference<>(activity);
        if (!(activity instanceof EntryPointActivity)) {
            mLatestCreatedActivityExceptEntryPoint = new WeakReference<>(activity);
        }
        final ControllerState<LibraryControllerState> stateAtCreation = libraryController().state();
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                final ControllerState<LibraryControllerState> state = libraryController().state();
                if (!activity.isFinishing() && !activity.isDestroyed() && state.enumState == LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP
                        && !getBzAuthManager().showingWebView()) {
                    // The sign-in pop-up that the activity before could not show.
                    DefaultLibraryControllerInjections.handleChangeToBzSignInPopUp(activity);
                } else if (!activity.isFinishing() && !activity.isDestroyed() && !state.distinctFrom(stateAtCreation)) {
                    DefaultLibraryControllerInjections.forwardLibraryLoadStateChangeToCurrentActivity(activity, state);
                }
            }
        });
    }

    public Activity getLatestCreatedActivity() {
        return mLatestCreatedActivity.get();
    }

    /**
     * The latest created activity, only if it is of the expected class; else null.
     */
    public Activity getLatestCreatedActivity(Class<? extends BaseActivity> expectedActivity) {
        Activity activity = getLatestCreatedActivity();
        if (activity != null && expectedActivity != null && activity.getClass() == expectedActivity) {
            return activity;
        }
        return null;
    }

    public Activity getLatestCreatedActivityExceptEntryPoint() {
        return mLatestCreatedActivityExceptEntryPoint.get();
    }

    public Activity getCurrentForegroundedActivity() {
        return mForegroundedActivity.get();
    }

    public boolean isAppForegrounded() {
        return mStartedActivityCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivityCount++;
        if (mStartedActivityCount == 1 && mLibraryController.state().enumState != LibraryControllerState.NOT_STARTED) {
            mLibraryController.actions().onAppForegrounded();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mForegroundedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mForegroundedActivity.get() == activity) {
            mForegroundedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
