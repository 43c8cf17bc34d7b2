/*
 * Exception carrying a numeric status code alongside its message text.
 */
package ph.prinetix.emrcare.patient.data

class ApiException(
    val statusCode: Int,
    message: String
) : Exception(message)
