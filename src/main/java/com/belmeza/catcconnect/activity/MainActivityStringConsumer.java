/*
 * Rx value callback that forwards each String result it receives, unchanged, to handleResult on
 * the MainActivity given at construction, so a subscription can deliver results to that activity.
 */
package com.belmeza.catcconnect.activity;

import io.reactivex.functions.Consumer;

/**
 * Adapts an Rx Consumer to MainActivity.handleResult.
 */
final class MainActivityStringConsumer implements Consumer<String> {
  private void invoke(String result) {
    this.activity.handleResult(result);
  }

  @Override
  public final void accept(String result) {
    this.invoke(result);
  }

  private final MainActivity activity;

  public MainActivityStringConsumer(MainActivity activity) {
    this.activity = activity;
  }

}
