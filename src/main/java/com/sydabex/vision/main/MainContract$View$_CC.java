package com.sydabex.vision.main;

// Default method definitions.
public final class MainContract$View$_CC {

  /**
   * Casts to MainContract.Presenter, so any other object throws ClassCastException.
   */
  public static void $default$setPresenter( MainContract.View v, Object presenter )
  {
    v.setPresenter((MainContract.Presenter)presenter);
  }
}
