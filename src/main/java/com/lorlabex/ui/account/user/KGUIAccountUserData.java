package com.lorlabex.ui.account.user;

import java.util.ArrayList;
import java.util.List;

/** What the game's config tells the account panel: the social types it offers, in the game's order, and the game's ids. */
public class KGUIAccountUserData {

    private List<SocialType> supportSocialType = new ArrayList<>();
    private String gameId;
    private String lang;
    private String pkgChannel;
    private String baseUrl;

    public List<SocialType> getSupportSocialType() {
        return supportSocialType;
    }

    public void setSupportSocialType(List<SocialType> supportSocialType) {
        this.supportSocialType = supportSocialType;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setPkgChannel(String pkgChannel) {
        this.pkgChannel = pkgChannel;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
