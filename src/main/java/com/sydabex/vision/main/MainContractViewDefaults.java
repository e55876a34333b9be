/*
 * Static helper that casts an untyped presenter to MainContract.Presenter and passes it to the
 * view's setPresenter.
 */
package com.sydabex.vision.main;

// Default method definitions.
public final class MainContractViewDefaults {

  public static void setPresenterDefault( MainContract.View v, Object presenter )
  {
    v.setPresenter((MainContract.Presenter)presenter);
  }
}
