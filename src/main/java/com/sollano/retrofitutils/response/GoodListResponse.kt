/*
 * Groups a status with the payment methods and price packages parsed from one response, and the
 * nested classes hold one entry each. Prices are Float values that come with a separate currency
 * string.
 */
package com.sollano.retrofitutils.response

// 套餐
class GoodListResponse {

    var status: String? = null

    var payWays: ArrayList<PayWaysResponse>? = null//支付方式

    class PayWaysResponse() {
        var payId: Int = 0//主键
        var payName: String? = null//支付名称
        var payway_logo: String? = null//支付图标
    }

    var packages: ArrayList<PackagesResponse>? = null//套餐

    class PackagesResponse() {
        var packageId: Int = 0//套餐主键
        var packageName: String? = null//套餐名称
        var originalPrice: Float = 0f//原价
        var sellPrice: Float = 0f//售价
        var currency: String? = null//币
    }

}
