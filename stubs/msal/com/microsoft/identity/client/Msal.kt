/*
 * Stand-in for Microsoft's MSAL library (com.microsoft.identity.client), a sign-in service that can't
 * be had here. It holds only the types and members auth/MicrosoftAuthManager calls. The account that
 * "signs in" is the one named by the system property msal.account (for example an email); without it
 * the interactive sign-in is cancelled. The signed-in account is kept in the app's preferences, as
 * MSAL keeps its token cache, and the access token is "msal-stub:<account>".
 */
package com.microsoft.identity.client

import android.app.Activity
import android.content.Context
import com.google.gson.JsonParser
import com.microsoft.identity.client.exception.MsalException
import java.io.File

interface IAccount {
    val username: String
    val authority: String
}

interface IAuthenticationResult {
    val accessToken: String
    val account: IAccount
}

interface AuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)
    fun onError(exception: MsalException)
    fun onCancel()
}

interface SilentAuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)
    fun onError(exception: MsalException)
}

interface IPublicClientApplication {
    interface ISingleAccountApplicationCreatedListener {
        fun onCreated(application: ISingleAccountPublicClientApplication)
        fun onError(exception: MsalException)
    }
}

interface ISingleAccountPublicClientApplication : IPublicClientApplication {
    interface CurrentAccountCallback {
        fun onAccountLoaded(activeAccount: IAccount?)
        fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?)
        fun onError(exception: MsalException)
    }

    fun getCurrentAccountAsync(callback: CurrentAccountCallback)
    fun signIn(activity: Activity, loginHint: String?, scopes: Array<String>, callback: AuthenticationCallback)
    fun acquireToken(activity: Activity, scopes: Array<String>, callback: AuthenticationCallback)
    fun acquireTokenSilentAsync(scopes: Array<String>, authority: String, callback: SilentAuthenticationCallback)
}

class PublicClientApplication private constructor(
    private val context: Context,
    private val authority: String,
) : ISingleAccountPublicClientApplication {
    private val cache get() = context.getSharedPreferences("msal_stub_cache", Context.MODE_PRIVATE)

    private fun account(name: String) = object : IAccount {
        override val username = name
        override val authority = this@PublicClientApplication.authority
    }

    private fun result(name: String) = object : IAuthenticationResult {
        override val accessToken = "msal-stub:$name"
        override val account = account(name)
    }

    /**
     * The callback runs at once on the caller's thread, unlike MSAL, whose getCurrentAccountAsync
     * answers asynchronously.
     */
    override fun getCurrentAccountAsync(callback: ISingleAccountPublicClientApplication.CurrentAccountCallback) {
        callback.onAccountLoaded(cache.getString("account", null)?.let(::account))
    }

    /**
     * The activity, loginHint and scopes go unused, so no prompt appears, unlike MSAL's signIn,
     * which shows an interactive sign-in and asks for a token with those scopes.
     */
    override fun signIn(activity: Activity, loginHint: String?, scopes: Array<String>, callback: AuthenticationCallback) {
        val name = System.getProperty("msal.account")?.takeIf { it.isNotBlank() } ?: return callback.onCancel()
        cache.edit().putString("account", name).apply()
        callback.onSuccess(result(name))
    }

    override fun acquireToken(activity: Activity, scopes: Array<String>, callback: AuthenticationCallback) =
        signIn(activity, null, scopes, callback)

    /**
     * The scopes are ignored and no token is fetched; the cached name alone builds the result,
     * whereas MSAL requests or refreshes a token for the given scopes.
     */
    override fun acquireTokenSilentAsync(scopes: Array<String>, authority: String, callback: SilentAuthenticationCallback) {
        val name = cache.getString("account", null)
        if (name == null || authority != this.authority) callback.onError(MsalException("No hay cuenta en caché."))
        else callback.onSuccess(result(name))
    }

    companion object {
        fun createSingleAccountPublicClientApplication(
            context: Context,
            configFile: File,
            listener: IPublicClientApplication.ISingleAccountApplicationCreatedListener,
        ) {
            val config = runCatching { JsonParser.parseString(configFile.readText()).asJsonObject }.getOrNull()
            if (config == null || config.get("account_mode")?.asString != "SINGLE") {
                listener.onError(MsalException("Configuración MSAL no válida: $configFile"))
                return
            }
            val tenant = config.getAsJsonArray("authorities")?.firstOrNull()?.asJsonObject
                ?.getAsJsonObject("audience")?.get("tenant_id")?.asString ?: "common"
            listener.onCreated(PublicClientApplication(context, "https://login.microsoftonline.com/$tenant"))
        }
    }
}
