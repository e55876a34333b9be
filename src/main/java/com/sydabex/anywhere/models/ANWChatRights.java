package com.sydabex.anywhere.models;

/**
 * The chat rights of the participants, as the bits of the third value of the server's mR order:
 * 0x01 public chat, 0x02 private chat, 0x04 chat to the moderators, 0x08 chat to the presenters.
 */
public class ANWChatRights {

    private static final int PUBLIC_CHAT = 0x01;
    private static final int PRIVATE_CHAT = 0x02;
    private static final int CHAT_TO_MODERATORS = 0x04;
    private static final int CHAT_TO_PRESENTERS = 0x08;

    private volatile int rights;

    public void setChatRights(int rights) {
        this.rights = rights;
    }

    public boolean isPublicChatAllowed() {
        return (rights & PUBLIC_CHAT) != 0;
    }

    public boolean isPrivateChatAllowed() {
        return (rights & PRIVATE_CHAT) != 0;
    }

    public boolean isChatToModeratorsAllowed() {
        return (rights & CHAT_TO_MODERATORS) != 0;
    }

    public boolean isChatToPresentersAllowed() {
        return (rights & CHAT_TO_PRESENTERS) != 0;
    }
}
