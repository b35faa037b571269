/*
 * Rx error callback that forwards each Throwable it receives, unchanged, to handleError on the
 * MainActivity given at construction, so a subscription can report errors to that activity.
 */
package com.belmeza.catcconnect.activity;

import io.reactivex.functions.Consumer;

/**
 * Adapts an Rx Consumer to MainActivity.handleError.
 */
final class MainActivityErrorConsumer implements Consumer<Throwable> {
  private void invoke(Throwable error) {
    this.activity.handleError(error);
  }

  @Override
  public final void accept(Throwable error) {
    this.invoke(error);
  }

  private final MainActivity activity;

  public MainActivityErrorConsumer(MainActivity activity) {
    this.activity = activity;
  }

}
