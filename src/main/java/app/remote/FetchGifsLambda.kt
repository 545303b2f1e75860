/*
 * Invoking the object returns repository.api.getGifs() directly, with no extra handling.
 */
package app.remote

internal class FetchGifsLambda(private val repository: ChatRepository) {
    suspend operator fun invoke() = repository.api.getGifs()
}
