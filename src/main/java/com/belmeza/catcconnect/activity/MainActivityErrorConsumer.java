package com.belmeza.catcconnect.activity;

import io.reactivex.functions.Consumer;

/**
 * Adapts an Rx Consumer to MainActivity.handleError. activity must be a MainActivity and each
 * value a Throwable.
 */
final class MainActivityErrorConsumer implements Consumer {
  private final void invoke(Object error) {
    ((MainActivity)this.activity).handleError((Throwable)error);
  }

  @Override
  public final void accept(Object error) {
    this.invoke(error);
  }

  private final Object activity;

  public MainActivityErrorConsumer(Object activity) {
    this.activity = activity;
  }

}
