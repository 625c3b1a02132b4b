package com.lorlabex.ui.account.user;

/** A social platform the player can sign in with, by the code the game's config names it. */
public enum SocialType {
    Facebook("fb"),
    Google("gp"),
    VK("vk"),
    Wechat("wx");

    private final String code;

    SocialType(String code) {
        this.code = code;
    }

    /** "fb", "gp", "vk" or "wx", as in the config's socialTypes. */
    public String getCode() {
        return code;
    }
}
