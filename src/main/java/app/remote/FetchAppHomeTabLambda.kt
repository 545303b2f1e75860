/*
 * Suspend function that fetches the app home tab straight from the repository's API.
 */
package app.remote

import app.chat.model.AppHomeTab

class FetchAppHomeTabLambda(
    private val repository: ChatRepository,
) : suspend () -> AppHomeTab {
    override suspend fun invoke(): AppHomeTab = repository.api.getAppHomeTab()
}
