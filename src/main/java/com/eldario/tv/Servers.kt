package com.eldario.tv

import android.content.Context
import java.io.IOException
import java.util.concurrent.CancellationException

/** Login con respaldo (failover) entre servidores. */
object Servers {

    /** Intenta login en cada servidor; devuelve el primero que acepte el login. */
    suspend fun login(c: Context, user: String, pass: String, skip: String? = null): String {
        var lastError: Exception? = null
        // los errores de autenticación tienen prioridad; los de red quedan como reserva
        var networkError: Exception? = null
        // failover() passes the current server as skip so it is not retried.
        for (url in RemoteConfig.servers(c).filter { it != skip }) {
            try {
                val api = XtreamApi(url, user, pass, c.cacheDir, Prefs.liveFormat(c))
                api.login()
                return url
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not counted as a failed server.
                throw e
            } catch (e: IOException) {
                networkError = e // fallo de red en este intento
            } catch (e: Exception) {
                // Keeps the first credential error; networkError keeps the latest.
                lastError = lastError ?: e // usuario/contraseña/cuenta
            }
        }
        // A credential error is reported before a network error. The generic message appears only
        // when no server was tried.
        throw lastError ?: networkError ?: Exception("No hay servidores configurados")
    }

    /** Si hay credenciales guardadas, se vuelve a loguear en otro servidor disponible y actualiza la api. Devuelve la nueva api o null. */
    suspend fun failover(c: Context): XtreamApi? {
        val (u, p) = Prefs.credentials(c) ?: return null
        return try {
            val working = login(c, u, p, skip = Prefs.server(c))
            Prefs.setServer(c, working)
            Prefs.api(c)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
