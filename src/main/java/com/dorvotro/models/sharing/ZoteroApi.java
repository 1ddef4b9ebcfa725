package com.dorvotro.models.sharing;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Zotero's OAuth 1.0a endpoints, for scribe's ServiceBuilder. The key asked for may read the
 * user's library and write to it, which adding items and files needs.
 */
public class ZoteroApi extends DefaultApi10a
{
    private static final String OAUTH_URL = "https://www.zotero.org/oauth";
    private static final String AUTHORIZE_URL = OAUTH_URL + "/authorize?oauth_token=%s&library_access=1&write_access=1";

    @Override
    public String getRequestTokenEndpoint()
    {
        return OAUTH_URL + "/request";
    }

    @Override
    public String getAccessTokenEndpoint()
    {
        return OAUTH_URL + "/access";
    }

    @Override
    public String getAuthorizationUrl( final Token requestToken )
    {
        return String.format( AUTHORIZE_URL, requestToken.getToken() );
    }

    @Override
    public OAuthService createService( final OAuthConfig config )
    {
        return new ZoteroOAuth10aServiceImpl( this, config );
    }
}
