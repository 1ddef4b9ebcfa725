/*
 * The Settings screens: MAIN plus four second-level screens, each of which reports the
 * LibraryController's loaded state as its load state.
 */
package com.dorvotro.controller;

public enum SettingsControllerState implements ControllerStateEnum {

    MAIN {
        @Override
        public LoadState loadState(SettingsController settCntrlr) {
            return determineDefaultLoadState(settCntrlr);
        }
    },

    SUPPORT {
        @Override
        public LoadState loadState(SettingsController settCntrlr) {
            return determineDefaultLoadState(settCntrlr);
        }
    },

    CITATION_SERVICES {
        @Override
        public LoadState loadState(SettingsController settCntrlr) {
            return determineDefaultLoadState(settCntrlr);
        }
    },

    UNREAD_ARTICLE_NOTIFICATIONS {
        @Override
        public LoadState loadState(SettingsController settCntrlr) {
            return determineDefaultLoadState(settCntrlr);
        }
    },

    ABOUT {
        @Override
        public LoadState loadState(SettingsController settCntrlr) {
            return determineDefaultLoadState(settCntrlr);
        }
    };

    /**
     * Covers every non-MAIN constant, so back() can return to MAIN from any of them.
     */
    public boolean isSecondLevelState() {
        return this == SUPPORT || this == CITATION_SERVICES || this == UNREAD_ARTICLE_NOTIFICATIONS || this == ABOUT;
    }

    /**
     * Navigation depth: MAIN is 0 and each second-level screen is 1.
     */
    public int depthIndex() {
        if (this == MAIN) {
            return 0;
        } else if(isSecondLevelState()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Reaches the LibraryController through the five-tab parent, so each settings screen shares
     * the library's loaded state, with or without auth.
     */
    LoadState determineDefaultLoadState(SettingsController settCntrlr) {
        return settCntrlr.parentController().parentController().getLoadedState();
    }

    public abstract LoadState loadState(SettingsController settCntrlr);

}
