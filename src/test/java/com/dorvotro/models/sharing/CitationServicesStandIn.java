/*
 * Starts a node server acting as an HTTPS proxy on a free loopback port and points this JVM's
 * HTTPS traffic at it, so that requests sent during a test reach it; received then reads back what
 * it captured for one service. The constructor sets proxy and trust store system properties and
 * swaps HttpsURLConnection's default socket factory, and close clears the proxy settings, restores
 * the factory and ends the process, so each instance needs closing. await, article and md5 are
 * static helpers for the tests.
 */
package com.dorvotro.models.sharing;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * For tests: runs stubs/citations/server.js on a free port of 127.0.0.1 and sends this JVM's https
 * through it (the proxy and trust store settings a run uses), with the article the exports send.
 */
public class CitationServicesStandIn implements Closeable
{
    private static final long TIME_LIMIT_MS = 20000;
    private final Process mProcess;
    private final int mPort;
    /**
     * The default factory found at construction, put back by close.
     */
    private final SSLSocketFactory mDefaultFactory;

    public CitationServicesStandIn() throws Exception
    {
        // Port 0 on the loopback address picks a free port; the socket closes at once so the
        // server can bind it.
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            mPort = socket.getLocalPort();
        }
        // Standard error is merged into standard output, so an error printed at start becomes the
        // first line and shows in the exception.
        mProcess = new ProcessBuilder( "node", "stubs/citations/server.js", "--port", String.valueOf( mPort ) ).redirectErrorStream( true ).start();
        // readLine blocks until the server prints a line; end of output gives null.
        final String firstLine = new BufferedReader( new InputStreamReader( mProcess.getInputStream() ) ).readLine();
        if( firstLine == null || !firstLine.contains( "proxy on" ) ) {
            // The process is ended here because close is never reached when the constructor
            // throws.
            mProcess.destroy();
            throw new IllegalStateException( "stand-in did not start: " + firstLine );
        }
        System.setProperty( "https.proxyHost", "127.0.0.1" );
        System.setProperty( "https.proxyPort", String.valueOf( mPort ) );
        System.setProperty( "javax.net.ssl.trustStore", "stubs/tls/truststore.p12" );
        System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
        // HttpsURLConnection keeps the factory of its first use in this JVM: give it one that reads the trust store now.
        mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Initialising with a null KeyStore loads the default trust store, which is read from the
        // javax.net.ssl properties set just above, so they must be set first.
        final TrustManagerFactory trust = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        trust.init( (KeyStore) null );
        final SSLContext tls = SSLContext.getInstance( "TLS" );
        tls.init( null, trust.getTrustManagers(), null );
        HttpsURLConnection.setDefaultSSLSocketFactory( tls.getSocketFactory() );
    }

    /**
     * What the stand-in received: "zotero", "endnote" or "refworks".
     */
    public JSONArray received( final String service ) throws Exception
    {
        // NO_PROXY sends this plain HTTP request straight to the server's own endpoint for the
        // named service instead of through the proxy.
        final HttpURLConnection connection = (HttpURLConnection) new URL( "http://127.0.0.1:" + mPort + "/_stub/" + service ).openConnection( Proxy.NO_PROXY );
        return new JSONArray( read( connection.getInputStream() ) );
    }

    @Override
    public void close()
    {
        for( String key : new String[]{ "https.proxyHost", "https.proxyPort" } ) {
            System.clearProperty( key );
        }
        HttpsURLConnection.setDefaultSSLSocketFactory( mDefaultFactory );
        mProcess.destroy();
        try {
            // Waits up to five seconds for the process to exit; an interrupt ends the wait
            // quietly.
            mProcess.waitFor( 5, TimeUnit.SECONDS );
        } catch( InterruptedException ignored ) {
        }
    }

    /**
     * Runs the main looper until done holds, for at most the time limit.
     */
    public static void await( final BooleanSupplier done ) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while( !done.getAsBoolean() ) {
            // Past the deadline an AssertionError fails the test as a failed assertion would.
            if( System.currentTimeMillis() > deadline ) {
                throw new AssertionError( "timed out" );
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep( 20 );
        }
    }

    public static Article article() throws Exception
    {
        // org.json accepts this lenient text with unquoted keys and single-quoted strings; the
        // journal is passed into the issue and the issue into the article.
        final Journal journal = Journal.newV2ApiJournal( new JSONObject( "{id: 7, attributes: {title: 'Journal of Tests', issn: '1234-5678'}}" ) );
        final Issue issue = Issue.newV2ApiIssue( new JSONObject( "{id: 70, attributes: {title: 'Issue 2', volume: '12', number: '2', date: '2015-04-22'}}" ), journal );
        return Article.newV2ApiArticle( new JSONObject( "{id: 701, attributes: {syncId: 'sync-701', title: 'On Tests', authors: 'Smith, Jane; Doe, John', "
                + "date: '2015-04-22', doi: '10.1000/tests.701', startPage: '5', endPage: '9'}}" ), issue );
    }

    public static String md5( final File file ) throws Exception
    {
        final StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 32 characters.
        for( byte b : MessageDigest.getInstance( "MD5" ).digest( Files.readAllBytes( file.toPath() ) ) ) {
            hex.append( String.format( "%02x", b ) );
        }
        return hex.toString();
    }

    private static String read( final InputStream in ) throws Exception
    {
        try( InputStream stream = in ) {
            return new String( stream.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }
}
