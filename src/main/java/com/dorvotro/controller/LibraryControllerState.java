/*
 * Screens and modal pop-ups the library controller can be in, with queries that group them;
 * allowsBzLogin depends on declaration order.
 */
package com.dorvotro.controller;

//--------------------------------------------------------------
//  Machine Definition
//--------------------------------------------------------------

public enum LibraryControllerState implements ControllerStateEnum {
    // Default Location
    NOT_STARTED,

    // Library Loading Pipeline
    CHOOSE_LIBRARY_SCREEN,
    LIBRARY_LOGIN_SCREEN,
    LIBRARY_LOADING_SCREEN,

    // When These Can Be Accessed
    FIVE_TAB_SCREEN,
    COLLECTION_SCREEN,
    ISSUE_TOC_SCREEN,
    ARTICLE_INTERSTITIAL_SCREEN,
    ARTICLE_WEBVIEW_SCREEN,
    ARTICLE_PDF_SCREEN,

    // Modal Pop Ups
    MODAL__BZ_SIGN_IN_POPUP,
    MODAL__RESETTING_CONTENT,
    MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET,

    ;

    public boolean isModalPopUp() {
	return ( this == MODAL__BZ_SIGN_IN_POPUP ||
		 this == MODAL__RESETTING_CONTENT ||
		 this == MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET );
    }

    /**
     * True for the interstitial, web view and PDF article screens.
     */
    public boolean isArticleRelated() { return this == ARTICLE_INTERSTITIAL_SCREEN || isArticleResolutionstate(); }
    public boolean isArticleResolutionstate() { return this == ARTICLE_WEBVIEW_SCREEN || this == ARTICLE_PDF_SCREEN; }
    /**
     * Needs an ordinal after LIBRARY_LOGIN_SCREEN (2): LIBRARY_LOADING_SCREEN (3) and
     * FIVE_TAB_SCREEN (4) allow login, while CHOOSE_LIBRARY_SCREEN (1) and the modal pop-ups (10
     * to 12) do not.
     */
    public boolean allowsBzLogin() { return ( this.ordinal() > LIBRARY_LOGIN_SCREEN.ordinal() && !isModalPopUp() ); }

    public boolean requiresJournalHoldingsDataEventually() { return this == FIVE_TAB_SCREEN; }
}
