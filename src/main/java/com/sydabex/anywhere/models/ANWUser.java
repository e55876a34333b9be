package com.sydabex.anywhere.models;

/**
 * A participant of a web conference: a User with the anywhere server's extra properties and the
 * state of its row in the participants list. The setters follow User's rule: they return whether
 * the value changed and mark the user updated when it did.
 */
public class ANWUser extends User {

    private boolean isIntercepted;
    private String docRights;
    private String subConfIndex;
    private String nextQA;
    private boolean audioOnly;
    private UserIcon userIcon = UserIcon.NONE;

    public ANWUser(String id) {
        super(id);
    }

    public boolean isIntercepted() {
        return isIntercepted;
    }

    public boolean setIntercepted(boolean value) {
        if (isIntercepted == value) {
            return false;
        }
        isUpdated = true;
        isIntercepted = value;
        return true;
    }

    public String getDocRights() {
        return docRights;
    }

    public boolean setDocRights(String value) {
        if (same(docRights, value)) {
            return false;
        }
        isUpdated = true;
        docRights = value;
        return true;
    }

    public String getSubConfIndex() {
        return subConfIndex;
    }

    public boolean setSubConfIndex(String value) {
        if (same(subConfIndex, value)) {
            return false;
        }
        isUpdated = true;
        subConfIndex = value;
        return true;
    }

    public String getNextQA() {
        return nextQA;
    }

    public boolean setNextQA(String value) {
        if (same(nextQA, value)) {
            return false;
        }
        isUpdated = true;
        nextQA = value;
        return true;
    }

    private static boolean same(String current, String value) {
        return current == null ? value == null : current.equals(value);
    }

    /**
     * Whether the user is only on the phone; the participants list sets it.
     */
    public boolean IsAudioOnly() {
        return audioOnly;
    }

    public void setAudioOnly(boolean value) {
        audioOnly = value;
    }

    /**
     * The icon that the participants list shows for the user.
     */
    public UserIcon GetUserIcon() {
        return userIcon;
    }

    public void SetUserIcon(UserIcon icon) {
        userIcon = icon;
    }
}
