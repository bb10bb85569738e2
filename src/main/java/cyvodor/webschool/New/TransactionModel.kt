/*
 * Holds five string fields; amount, date and created all stay unparsed text.
 */
package cyvodor.webschool.New

data class TransactionModel(
    var date : String,
    var type : String,
    var amount : String,
    var details : String,
    var created : String
)
