/*
 * Holds a mutable integer id paired with a name; equality compares both.
 */
package cyvodor.webschool.New

data class BaseModel(
    var id : Int,
    var name : String
    )
