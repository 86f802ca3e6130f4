package com.sollano.retrofitutils

/**
 * def: 该类已废弃
 */
@Deprecated("废弃")
  object RetrofitUtils{

}
