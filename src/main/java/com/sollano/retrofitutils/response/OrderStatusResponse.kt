/*
 * Holds only a nullable status string parsed from a response.
 */
package com.sollano.retrofitutils.response

class OrderStatusResponse {

    var status: String? = null
}
