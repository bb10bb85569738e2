/*
 * Carries eight string fields; read_status and itemId are plain strings, not booleans or numbers.
 */
package cyvodor.webschool.New

data class NotificationModel(
    var id : String,
    var type : String,
    var subject : String,
    var description : String,
    var date : String,
    var read_status : String,
    var icon : String,
    var itemId : String
)
