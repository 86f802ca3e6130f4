/*
 * Plain data holder whose only field is a nullable status string.
 */
package com.sollano.retrofitutils.response

class SuggestResponse{
    var status:String? = null
}
