/*
 * Installs a process-wide handler that turns an uncaught exception into an analytics event, stores
 * it through the analytics manager for sending on the next startup, and then exits. The report's
 * label is a SHA-256 id computed from the exception class plus the class, method and file of each
 * frame, so repeated crashes along the same path share an id. The extras hold a truncated stack
 * trace, thread details, and device, heap and native-heap memory figures, with ratios rounded to
 * two decimals.
 */
package com.dorvotro.models.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.dorvotro.app.BzApp;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.ThrowableWithAnonymizedMessage;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporting {

    private static final String EXTRAS_KEY__STACK_TRACE = "stackTrace";
    private static final String EXTRAS_KEY__THREAD_NAME = "threadName";
    private static final String EXTRAS_KEY__THREAD_GROUP = "threadGroup";

    private static final String EXTRAS_KEY__DEVICE_MEMORY_AVAILABLE_PERCENTAGE = "deviceMemoryAvailablePercentage";
    private static final String EXTRAS_KEY__DEVICE_MEMORY_AVAILABLE_MEGABYTES = "deviceMemoryAvailableMegabytes";
    private static final String EXTRAS_KEY__DEVICE_MEMORY_TOTAL_MEGABYTES = "deviceMemoryTotalMegabytes";
    private static final String EXTRAS_KEY__DEVICE_IN_LOW_MEMORY_STATE = "deviceInLowMemoryState";
    private static final String EXTRAS_KEY__HEAP_MEMORY_AVAILABLE_PERCENTAGE = "heapMemoryAvailablePercentage";
    private static final String EXTRAS_KEY__HEAP_MEMORY_AVAILABLE_MEGABYTES = "heapMemoryAvailableMegabytes";
    private static final String EXTRAS_KEY__HEAP_MEMORY_TOTAL_MEGABYTES = "heapMemoryTotalMegabytes";
    private static final String EXTRAS_KEY__NATIVE_HEAP_MEMORY_AVAILABLE_PERCENTAGE = "nativeHeapMemoryAvailablePercentage";
    private static final String EXTRAS_KEY__NATIVE_HEAP_MEMORY_AVAILABLE_MEGABYTES = "nativeHeapMemoryAvailableMegabytes";
    private static final String EXTRAS_KEY__NATIVE_HEAP_MEMORY_TOTAL_MEGABYTES = "nativeHeapMemoryTotalMegabytes";

    /**
     * Caps both the stack trace array and the frames hashed into the crash id at the first 64
     * frames; deeper frames are dropped.
     */
    private static final int STACK_TRACE_LIMIT = 64;

    /**
     * Pairs the crash id, used as the event label, with the extras object passed to
     * saveEventLocallyForNextStartup.
     */
    public static final class CrashReport {
        public final String eventLabel;
        public final JSONObject eventExtras;
        public CrashReport(final String label, final JSONObject extras) {
            eventLabel = label;
            eventExtras = extras;
        }
    }

    public static void init() {
        if(!BzApp.get().isRunningUnitTests()) {
            // Not installed under unit tests, so exceptions there are neither saved as crash
            // events nor end the process through this handler.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread thread, final Throwable ex) {
                    try {
                        final CrashReport crashReport = generateCrashReport(thread, ex);
                        // Stored rather than sent, because the process exits right after. The save
                        // runs synchronously, and AnalyticsManager.init() resends it on the next
                        // launch with category "Error", type "Crash" and no value.
                        BzApp.get().getAnalyticsManager().saveEventLocallyForNextStartup("Error", "Crash", crashReport.eventLabel, null, crashReport.eventExtras);
                    } catch (final Throwable loggingError) {
                        Log.e("CRASH_REPORTING", "Could not log crash! " + loggingError);
                    }
                    // Reached whether or not saving succeeded, so the exit does not depend on
                    // reporting working.
                    PojoUtils.systemExit(1);
                }
            });
        }
    }

    public static CrashReport generateCrashReport(final Thread thread, final Throwable ex) throws JSONException {

        final JSONObject eventExtras = new JSONObject();
        final JSONArray stackTraceArray = new JSONArray();

        final StackTraceElement[] stackTrace = ex.getStackTrace();
        final String threadName = thread.getName();
        final String exceptionClassName = ex.getClass().getName();
        // The hash input starts with the exception class name. Each frame then appends its class
        // and method joined with no separator, plus the file name, leaving out line numbers so
        // edits that only shift lines keep the same id. For example, frame com.x.Foo.run in
        // Foo.java adds "com.x.FoorunFoo.java".
        final StringBuilder stableStackTrace = new StringBuilder(exceptionClassName);

        stackTraceArray.put(exceptionClassName);
        // Only messages from ThrowableWithAnonymizedMessage are recorded, as the second array
        // entry; other exceptions contribute only their class and frames.
        if (ex instanceof ThrowableWithAnonymizedMessage) {
            stackTraceArray.put(ex.getMessage());
        }

        for (int frameIndex = 0; frameIndex < STACK_TRACE_LIMIT && frameIndex < stackTrace.length; frameIndex++) {
            final StackTraceElement stackTraceElement = stackTrace[frameIndex];
            // The readable frame text, which includes line numbers, goes into the array, while the
            // hash uses the line-free form built below.
            stackTraceArray.put(stackTraceElement.toString());
            final String className = stackTraceElement.getClassName() + stackTraceElement.getMethodName();
            // Native frames append "(Native Method)" and frames without a file name append
            // "(Unknown Source)", so a null file name never enters the hash as the text "null".
            stableStackTrace.append(stackTraceElement.isNativeMethod() ? className + "(Native Method)" : stackTraceElement.getFileName() == null ? className + "(Unknown Source)" : className + stackTraceElement.getFileName());
        }

        // The lowercase hex SHA-256 of the stable string, 64 characters long, becomes the event
        // label.
        final String crashId = Hashing.sha256().hashString(stableStackTrace.toString(), StandardCharsets.UTF_8).toString();

        Log.e("CRASH_REPORTING", threadName + " - " + exceptionClassName + " - " + ex.getMessage());
        Log.e("CRASH_REPORTING", "Saving crash locally for reporting: ", ex);

        addMemoryMetricsToEvent(eventExtras);

        eventExtras.put(EXTRAS_KEY__THREAD_NAME, thread.getName());
        eventExtras.put(EXTRAS_KEY__THREAD_GROUP, thread.getThreadGroup());
        eventExtras.put(EXTRAS_KEY__STACK_TRACE, stackTraceArray);

        return new CrashReport(crashId, eventExtras);
    }

    private static double doubleToFixedRatio(final double doubleValue) {
        // Locale.US fixes the decimal separator to a dot so parseDouble can read the text back;
        // "#.##" keeps at most two fraction digits, e.g. 33.3333 becomes "33.33" and 50.0 becomes
        // "50", parsed as 50.0.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.parseDouble(df.format(doubleValue));
    }

    /**
     * Reads memory from ActivityManager, the Java runtime and the native heap. Every megabyte
     * figure is integer division by 1048576, which truncates: 1,610,612,735 bytes gives 1535 MB.
     */
    private static void addMemoryMetricsToEvent(final JSONObject eventExtras) throws JSONException {

        final ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) BzApp.get().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(outInfo);

        // deviceMemoryAvailableBytes
        final long deviceMemoryAvailableBytes = outInfo.availMem;
        final long deviceMemoryTotalBytes = outInfo.totalMem;

        // deviceMemoryMegabytes
        final long deviceMemoryTotalMegabytes = deviceMemoryTotalBytes / 1048576L;
        // The device percentage below uses raw bytes rather than the truncated megabytes, so 1.5
        // GiB available of 3 GiB gives exactly 50.0.
        final long deviceMemoryAvailableMegabytes = deviceMemoryAvailableBytes / 1048576L;

        // percents
        final double deviceMemoryAvailablePercentage = ((double) deviceMemoryAvailableBytes / (double) deviceMemoryTotalBytes) * 100.0d;

        eventExtras.put(EXTRAS_KEY__DEVICE_MEMORY_AVAILABLE_PERCENTAGE, doubleToFixedRatio(deviceMemoryAvailablePercentage));
        eventExtras.put(EXTRAS_KEY__DEVICE_MEMORY_AVAILABLE_MEGABYTES, deviceMemoryAvailableMegabytes);
        eventExtras.put(EXTRAS_KEY__DEVICE_MEMORY_TOTAL_MEGABYTES, deviceMemoryTotalMegabytes);

        final Runtime runtime = Runtime.getRuntime();
        // Used heap is the runtime's allocated memory minus its free part. Available is measured
        // against maxMemory, the heap ceiling, not the current allocation. Example: max 512, total
        // 200, free 50 gives used 150, available 362 and about 70.7%.
        final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
        final long heapMemoryAvailableMegabytes = maxHeapSizeInMB - usedMemInMB;

        final double heapMemoryAvailablePercentage = ((double) heapMemoryAvailableMegabytes / (double) maxHeapSizeInMB) * 100.0d;

        eventExtras.put(EXTRAS_KEY__HEAP_MEMORY_AVAILABLE_PERCENTAGE, doubleToFixedRatio(heapMemoryAvailablePercentage));
        eventExtras.put(EXTRAS_KEY__HEAP_MEMORY_AVAILABLE_MEGABYTES, heapMemoryAvailableMegabytes);
        eventExtras.put(EXTRAS_KEY__HEAP_MEMORY_TOTAL_MEGABYTES, maxHeapSizeInMB);

        // Native heap sizes are truncated to megabytes before the ratio, unlike the device figure.
        // A 40 MB heap with 10 MB free gives 25.0.
        final long nativeHeapSizeInMB = Debug.getNativeHeapSize() / 1048576L;
        final long nativeHeapFreeSizeInMB = Debug.getNativeHeapFreeSize() / 1048576L;

        final double nativeHeapAvailablePercentage = ((double) nativeHeapFreeSizeInMB / (double) nativeHeapSizeInMB) * 100.0d;

        eventExtras.put(EXTRAS_KEY__NATIVE_HEAP_MEMORY_AVAILABLE_PERCENTAGE, doubleToFixedRatio(nativeHeapAvailablePercentage));
        eventExtras.put(EXTRAS_KEY__NATIVE_HEAP_MEMORY_AVAILABLE_MEGABYTES, nativeHeapFreeSizeInMB);
        eventExtras.put(EXTRAS_KEY__NATIVE_HEAP_MEMORY_TOTAL_MEGABYTES, nativeHeapSizeInMB);

        // The system's low-memory flag is copied as reported, alongside the computed figures.
        eventExtras.put(EXTRAS_KEY__DEVICE_IN_LOW_MEMORY_STATE, outInfo.lowMemory);
    }
}
