/*
 * Static helper that casts an untyped presenter to LobbyContract.Presenter and passes it to the
 * view's setPresenter.
 */
package com.sydabex.vision.lobby;

// Default method definitions.
public final class LobbyContractViewDefaults {

  public static void setPresenterDefault( LobbyContract.View v, Object presenter )
  {
    v.setPresenter((LobbyContract.Presenter)presenter);
  }
}
