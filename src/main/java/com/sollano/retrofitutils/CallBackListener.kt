/*
 * Callback pair: onSuccess gets the result, onFailed a possibly null error.
 */
package com.sollano.retrofitutils

interface CallBackListener<T>{
  fun onSuccess(t :T)
  fun onFailed(e: Throwable?)

}
