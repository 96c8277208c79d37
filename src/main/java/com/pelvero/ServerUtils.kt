/*
 * Fetches a JSON theme catalogue on a background thread, caches it under the cache directory, and
 * reuses that copy for a minute after the last download. validate reads the launcher names into
 * LAUNCHER_P and LAUNCHER_C once, then builds a newest-first list of uninstalled themes. It
 * reports to Delegates only through runOnUiThread. The other helpers check connectivity and
 * installs and open store listings.
 */
package com.pelvero

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64

import java.io.File
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

object ServerUtils {
    /**
     * validate sets these only while LAUNCHER_P is blank, so the first response that yields a
     * non-blank pn fixes both values for the process.
     */
    var LAUNCHER_P = ""
    var LAUNCHER_C = ""

    internal fun load(context: Activity, delegates: Delegates) {
        val local = context.getSharedPreferences("local", Context.MODE_PRIVATE)
        Thread {
            val last = local.getLong("last_load_time", 0)
            var response = read(context)
            // the cached response is reused for one minute after the last successful load
            val isActual = System.currentTimeMillis() - last <= 60000
            // A download happens only when there is no cached text or the last load was over a
            // minute ago. When last_load_time is still 0, that is always the case. When offline, a
            // stale cache is still used.
            if (response.isBlank() || !isActual) {
                if (networkOn(context)) {
                    try {
                        val url = URL(System.getProperty("service.url", "https://203.0.113.10/service.json"))
                        val server = url.readText()
                        if (server.isNotEmpty()) {
                            // Any non-empty reply renews the timestamp, even one that matches the
                            // cache, so an unchanged catalogue restarts the one-minute window
                            // without rewriting the file.
                            local.edit().putLong("last_load_time", System.currentTimeMillis())
                                .apply()
                            if (response != server) {
                                write(context, server)
                                response = server
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            if (response.isBlank()) {
                context.runOnUiThread {
                    delegates.onError("Error occurred")
                }
            } else {
                validate(context, response, delegates)
            }
        }.start()
    }

    private fun validate(activity: Activity, response: String, delegates: Delegates) {
        // JSON failures here are ignored, so a response without a usable root still goes on to the
        // theme list.
        if (LAUNCHER_P.isBlank()) {
            try {
                val root = JSONObject(response).getString("root")
                val result = String(Base64.decode(root, Base64.DEFAULT))
                val launcher = JSONObject(result)
                LAUNCHER_P = launcher.optString("pn", "")
                LAUNCHER_C = launcher.optString("cn", "")
            } catch (ex: JSONException) {
            }
        }
        try {
            val themes = JSONObject(response).getJSONArray("themes")
            val notInstalledThemes = mutableListOf<ThemeData>()
            // These defaults hold unless the array has an entry for this app's own launcher
            // package.
            var downloads = 500
            var rating = 4.9f
            for (index in 0 until themes.length()) {
                val themeJson = themes.getJSONObject(index)
                val theme = readTheme(themeJson)
                // That entry only supplies downloads and rating and is never listed.
                if (theme.pname == "com.pelvero.brokenegg.launcher") {
                    downloads = theme.downloads
                    rating = theme.rating
                    continue
                }
                if (!isInstalled(activity, theme.pname)) notInstalledThemes.add(theme)
            }
            // Sorted by time, largest first; entries without time read as 0.
            notInstalledThemes.sortByDescending { it.time }
            activity.runOnUiThread {
                delegates.onSuccessful(
                    downloads,
                    rating,
                    notInstalledThemes
                )
            }
        } catch (ex: Exception) {
            // Any failure while reading themes, including a required field missing from one entry,
            // discards the whole list.
            activity.runOnUiThread { delegates.onError("Invalid response") }
        }
    }

    internal fun networkOn(context: Context): Boolean {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives false, and an exception during the lookup also counts as
            // offline.
            connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
        } catch (e: Exception) {
            false
        }
    }

    internal fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            // An installed but disabled package counts as not installed, as does any lookup
            // failure.
            applicationInfo.enabled
        } catch (e: Exception) {
            false
        }
    }

    private fun readTheme(themeJson: JSONObject): ThemeData {
        val tags = mutableListOf<String>()
        themeJson.optJSONArray("tags")?.let { array ->
            if (array.length() > 0) {
                for (index in 0 until array.length()) {
                    tags.add(array.getString(index))
                }
            }
        }

        // packageName, name and urlThumb are required and throw if absent. The others fall back to
        // downloads 500, time 0 and rating 4.8.
        val pname = themeJson.getString("packageName")
        val name = themeJson.getString("name")
        val url = themeJson.getString("urlThumb")
        val downloads = themeJson.optInt("downloads", 500)
        val time = themeJson.optLong("time")
        val rating = themeJson.optDouble("rating", 4.8).toFloat()
        return ThemeData(pname, name, url, downloads, time, tags, rating)
    }

    internal fun onThemeTap(activity: Activity, themeData: ThemeData) {
        redirectMarket(activity, themeData.pname)
    }

    internal fun redirectMarket(activity: Activity, packageName: String) {
        // Tries the market: scheme first. If starting it throws, for example because no app
        // handles it, the same listing opens through the Play Store web URL.
        try {
            val goToMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            )
            activity.startActivity(goToMarket)
        } catch (ex: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    private fun write(context: Context, content: String) {
        val path = File(context.cacheDir, "local")
        if (!path.exists()) {
            path.mkdirs()
        }
        val file = File(path, "local.json")
        file.writeText(content)
    }

    /**
     * Returns an empty string when the directory or file is missing, which load treats as no
     * cache.
     */
    private fun read(context: Context): String {
        val path = File(context.cacheDir, "local")
        if (!path.exists()) {
            return ""
        }
        val file = File(path, "local.json")
        if (file.exists()) {
            return file.readText()
        }
        return ""
    }
}
