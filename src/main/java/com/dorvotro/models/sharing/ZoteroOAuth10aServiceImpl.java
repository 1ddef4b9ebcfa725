package com.dorvotro.models.sharing;

import com.dorvotro.utils.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth10aServiceImpl;

/**
 * Zotero answers the access token request with the user's id beside the token ("userID=..."); the
 * items API is addressed by that id.
 */
public class ZoteroOAuth10aServiceImpl extends OAuth10aServiceImpl
{
    private static final Pattern USER_ID = Pattern.compile( "(?:^|&)userID=([^&]+)" );

    public ZoteroOAuth10aServiceImpl( final DefaultApi10a api, final OAuthConfig config )
    {
        super( api, config );
    }

    /**
     * @return the access token (its token is the API key) and the Zotero user id
     */
    public Pair<Token, String> getAccessTokenResponse( final Token requestToken, final Verifier verifier )
    {
        final Token accessToken = getAccessToken( requestToken, verifier );
        final Matcher matcher = USER_ID.matcher( accessToken.getRawResponse() );
        if( !matcher.find() ) {
            throw new OAuthException( "No userID in the access token response" );
        }
        return Pair.of( accessToken, matcher.group( 1 ) );
    }
}
