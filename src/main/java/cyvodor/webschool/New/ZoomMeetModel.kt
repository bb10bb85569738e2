/*
 * Holds one meeting's subject, topic, credentials, ID, time, duration and integer role, all
 * mutable.
 */
package cyvodor.webschool.New

data class ZoomMeetModel(
    var subject: String,
    var topic: String,
    var username: String,
    var email: String,
    var password: String,
    var meetingID: String,
    var time: String,
    var duration: String,
    var role: Int
)
