/*
 * Carries four string fields, with amount and date kept as text rather than numbers.
 */
package cyvodor.webschool.New

data class FoodModel(
    var id : String,
    var type : String,
    var amount : String,
    var date : String
)
