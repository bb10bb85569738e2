/*
 * Holds three mutable strings; the date stays as text and is never parsed.
 */
package cyvodor.webschool.New

data class CalendarModel(
    var date : String,
    var type : String,
    var description : String
)
