/*
 * Makes Glide load URL images through an OkHttp client that keeps a disk cache in the app's cache
 * directory, replacing Glide's default URL loader.
 */
package com.jalrafen.audiobible.app

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.InputStream

@GlideModule
class OkHttpGlideModule : AppGlideModule() {


    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {

        val builder = OkHttpClient.Builder()

        val cacheDir = BibleApplication.getContext().cacheDir
        // 1024 * 1024 * 128 is 134,217,728 bytes, a 128 MiB cache ceiling; the product fits in an
        // Int before toLong.
        val client = builder.cache(Cache(cacheDir, (1024 * 1024 * 128).toLong())).build()

        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }
}
