package com.sydabex.vision.lobby;

// Default method definitions.
public final class LobbyContract$View$_CC {

  /**
   * Casts to LobbyContract.Presenter, so any other object throws ClassCastException.
   */
  public static void $default$setPresenter( LobbyContract.View v, Object presenter )
  {
    v.setPresenter((LobbyContract.Presenter)presenter);
  }
}
