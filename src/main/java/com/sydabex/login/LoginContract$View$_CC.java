package com.sydabex.login;

public final class LoginContract$View$_CC {
    /**
     * Forwards to setPresenter. presenter must be a LoginContract.Presenter, or the cast throws
     * ClassCastException.
     */
    public static void $default$setPresenter(LoginContract.View view, Object presenter) {
        view.setPresenter((LoginContract.Presenter) presenter);
    }
}
