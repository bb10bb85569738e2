/*
 * Pairs a subject and sub_code with an employee's name, mobile and photo strings.
 */
package cyvodor.webschool.New

data class SubjectsModel(
    var subject :String,
    var sub_code : String,
    var employeeName : String,
    var employeeMobile : String,
    var employeePhoto : String
)
