package online.norrano.android.backend

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton для настройки Retrofit клиента
 */
object RetrofitClient {
    // Базовый URL API
    var BASE_URL = "https://api.backend.example/"
        private set
    
    // Настройка HTTP клиента
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build()
    
    // Ленивая инициализация Retrofit
    val retrofit: Retrofit by lazy {
        // Retrofit rejects a base URL whose path lacks a trailing "/", and the relative endpoint
        // paths resolve against it.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    
    // Ленивая инициализация API сервиса
    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
    
    /**
     * Установить базовый URL для API
     */
    fun setBaseUrl(newBaseUrl: String) {
        // Takes effect only if called before retrofit is first read, because the lazy builder
        // reads BASE_URL once.
        BASE_URL = newBaseUrl
    }
}
