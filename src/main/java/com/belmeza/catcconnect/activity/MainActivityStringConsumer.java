package com.belmeza.catcconnect.activity;

import io.reactivex.functions.Consumer;

/**
 * Adapts an Rx Consumer to MainActivity.handleResult. activity must be a MainActivity and each
 * value a String, or a ClassCastException is thrown.
 */
final class MainActivityStringConsumer implements Consumer {
  private final void invoke(Object result) {
    ((MainActivity)this.activity).handleResult((String)result);
  }

  @Override
  public final void accept(Object result) {
    this.invoke(result);
  }

  private final Object activity;

  public MainActivityStringConsumer(Object activity) {
    this.activity = activity;
  }

}
