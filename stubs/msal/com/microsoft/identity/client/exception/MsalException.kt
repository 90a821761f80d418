// Stand-in for Microsoft's MSAL library (a sign-in service that can't be had here); see stubs/msal/.../Msal.kt.
package com.microsoft.identity.client.exception

open class MsalException(message: String) : Exception(message)
