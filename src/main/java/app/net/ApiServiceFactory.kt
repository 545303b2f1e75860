/*
 * Builds the ApiService implementation. Retrofit resolves paths against the build-time base URL,
 * hands each call to an UploadCallFactory over the client from TokenRefresher, and decodes bodies
 * with the shared gson instance.
 */
package app.net

import com.cysara.xiuliao.BuildConfig
import app.remote.SessionStore
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiServiceFactory {

    val gson: Gson = GsonBuilder().create()

    fun createApi(tokenManager: SessionStore): ApiService {

        val retrofit = Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .callFactory(UploadCallFactory(
                sharedClient = TokenRefresher.createHttpClient(tokenManager, false),
            ))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
