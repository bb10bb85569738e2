/*
 * Pairs a subject string with a url string; value equality compares both fields.
 */
package cyvodor.webschool.New

data class ExamResultModel(
    var subject : String,
    var url : String
)
