/*
 * Carries a nullable order number, URL and status taken from one response.
 */
package com.sollano.retrofitutils.response

class PaymentResponse {

    var orderNo: String? = null
    var url: String? = null
    var status:String? = null
}
