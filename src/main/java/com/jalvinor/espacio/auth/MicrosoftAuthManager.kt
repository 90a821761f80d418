/*
 * Gets a Microsoft identity access token for the User.Read scope by turning the callbacks of a
 * single-account MSAL client into one suspending call. signIn writes a JSON config to the cache
 * directory and creates the client from it, then looks up the cached account. With no account it
 * signs in interactively; otherwise it tries a silent token and falls back to an interactive
 * prompt if that fails. The redirect URI in the config comes from the package name and a Base64
 * hash of the app's signing certificate, which getDebugInfo also exposes.
 */
package com.jalvinor.espacio.auth

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalException
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The Activity hosts the interactive sign-in UI, while its application context is used for the
 * config file and for creating the client.
 */
class MicrosoftAuthManager(
    private val activity: Activity
) {
    /**
     * Suspends until MSAL reports a result and returns the access token string; it throws the
     * MsalException, or an IllegalStateException when the client id is blank or the user cancels.
     */
    suspend fun signIn(): String {
        check(MSAL_CLIENT_ID.isNotBlank()) {
            "Falta MSAL_CLIENT_ID en la configuración Android."
        }
        // The config file is rewritten on every call before the client is created from it, so it
        // carries the signature hash read at that moment.
        val configFile = createConfigFile(activity.applicationContext)
        return suspendCancellableCoroutine { continuation ->
            val scopes = arrayOf("User.Read")
            // Client creation is asynchronous, so nothing resumes the coroutine until one of the
            // nested callbacks fires.
            PublicClientApplication.createSingleAccountPublicClientApplication(
                activity.applicationContext,
                configFile,
                object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                    override fun onCreated(application: ISingleAccountPublicClientApplication) {
                        // Shared by the first-time sign-in and by the fallback after a failed
                        // silent refresh, so every interactive outcome ends up in these three
                        // handlers.
                        val callback = object : AuthenticationCallback {
                            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                                // The isActive check keeps the code from resuming a continuation
                                // that is already cancelled or completed.
                                if (continuation.isActive) {
                                    continuation.resume(authenticationResult.accessToken)
                                }
                            }

                            override fun onError(exception: MsalException) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(exception)
                                }
                            }

                            override fun onCancel() {
                                if (continuation.isActive) {
                                    // A user cancel is turned into an exception, so the caller
                                    // sees a single failure path instead of a missing token.
                                    continuation.resumeWithException(
                                        IllegalStateException("Inicio de sesión cancelado.")
                                    )
                                }
                            }
                        }
                        // The cached account decides the path: none means an interactive sign-in,
                        // and one present means a silent renewal first.
                        application.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
                            override fun onAccountLoaded(activeAccount: IAccount?) {
                                if (activeAccount == null) {
                                    application.signIn(activity, null, scopes, callback)
                                } else {
                                    // The silent request uses the cached account's own authority,
                                    // so no UI appears when it succeeds.
                                    application.acquireTokenSilentAsync(
                                        scopes,
                                        activeAccount.authority,
                                        object : SilentAuthenticationCallback {
                                            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                                                if (continuation.isActive) {
                                                    continuation.resume(authenticationResult.accessToken)
                                                }
                                            }

                                            // Silent refresh failed: fall back to interactive sign-in.
                                            override fun onError(exception: MsalException) {
                                                // The silent error is dropped here, and only the
                                                // result of this interactive attempt reaches the
                                                // caller through the shared callback.
                                                application.acquireToken(
                                                    activity,
                                                    scopes,
                                                    callback
                                                )
                                            }
                                        }
                                    )
                                }
                            }

                            // Account switches are ignored, because only the result of the lookup
                            // picks the path.
                            override fun onAccountChanged(
                                priorAccount: IAccount?,
                                currentAccount: IAccount?
                            ) = Unit

                            override fun onError(exception: MsalException) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(exception)
                                }
                            }
                        })
                    }

                    // Client creation failed, so no account lookup takes place and the error goes
                    // straight to the caller.
                    override fun onError(exception: MsalException) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(exception)
                        }
                    }
                }
            )
        }
    }

    companion object {
        /**
         * Written into the config as client_id, and signIn refuses to start when it is blank.
         */
        private const val MSAL_CLIENT_ID = "YOUR_MSAL_CLIENT_ID"
        /**
         * Tenant of the single organisation-only authority in the config.
         */
        private const val MSAL_TENANT_ID = "YOUR_MSAL_TENANT_ID"

        fun getDebugInfo(context: Context): MicrosoftAuthDebugInfo {
            val signatureHash = getSignatureHash(context)
            return MicrosoftAuthDebugInfo(
                packageName = context.packageName,
                signatureHash = signatureHash,
                redirectUri = "msauth://${context.packageName}/${Uri.encode(signatureHash)}"
            )
        }

        /**
         * Sets single account mode, the embedded WebView user agent, no broker and one
         * AzureADMyOrg authority. The file name is fixed, so each call overwrites the previous
         * file.
         */
        private fun createConfigFile(context: Context): File {
            val debugInfo = getDebugInfo(context)
            val configJson = """
        {
          "client_id": "$MSAL_CLIENT_ID",
          "authorization_user_agent": "WEBVIEW",
          "redirect_uri": "${debugInfo.redirectUri}",
          "broker_redirect_uri_registered": false,
          "account_mode": "SINGLE",
          "authorities": [
            {
              "type": "AAD",
              "audience": {
                "type": "AzureADMyOrg",
                "tenant_id": "$MSAL_TENANT_ID"
              }
            }
          ]
        }
      """.trimIndent()
            val configFile = File(context.cacheDir, "msal_config_single_account.json")
            configFile.writeText(configJson)
            return configFile
        }

        private fun getSignatureHash(context: Context): String {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            val signatures =
                packageInfo.signingInfo
                    ?.apkContentsSigners
            // Only the first APK content signer is hashed, and a null signingInfo or an empty
            // signer list fails with error instead of producing an empty hash.
            val signatureBytes =
                signatures
                    ?.firstOrNull()
                    ?.toByteArray()
                    ?: error("No se pudo obtener la firma Android de la aplicación.")
            // The digest of the certificate bytes is Base64-encoded with NO_WRAP so that no
            // trailing newline ends up in the redirect URI.
            val digest = MessageDigest.getInstance("SHA").digest(signatureBytes)
            return Base64.encodeToString(digest, Base64.NO_WRAP)
        }
    }
}
