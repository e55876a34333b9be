/*
 * Casts the given presenter to LoginContract.Presenter and sets it on the view.
 */
package com.sydabex.login;

public final class LoginContractViewDefaults {
    public static void setPresenterDefault(LoginContract.View view, Object presenter) {
        view.setPresenter((LoginContract.Presenter) presenter);
    }
}
