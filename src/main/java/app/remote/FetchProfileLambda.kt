package app.remote

class FetchProfileLambda(
    private val repository: ChatRepository,
) : suspend () -> AppTabData {
    /**
     * Returns the home tab data directly; nothing is cached or stored here.
     */
    override suspend fun invoke(): AppTabData = repository.api.getAppHomeTab()
}
