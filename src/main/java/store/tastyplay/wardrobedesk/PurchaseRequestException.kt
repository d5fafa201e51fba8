/*
 * Defines an IllegalStateException subtype that carries an integer status code alongside its
 * message.
 */
package store.tastyplay.wardrobedesk

class PurchaseRequestException(
    val statusCode: Int,
    message: String
) : IllegalStateException(message)
