/*
 * Holds one AuthState in memory that is loaded from prefs on the first getCurrent and swapped on
 * each change. The two update methods take the current state, let AppAuth apply the response or
 * error to it in place, and pass it to replace, which stores the JSON and then caches the object.
 * Reads and writes of the stored JSON share one lock.
 */
package com.jalrafen.audiobible.login.identity

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.TokenResponse
import org.json.JSONException
import org.slf4j.LoggerFactory

/**
 * Keeps the AppAuth AuthState of the identity sign-in, stored as JSON in SharedPreferences. Every
 * update is written through at once.
 */
class AuthStateManager private constructor(context: Context) {
    private val mPrefs: SharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    private val mPrefsLock = ReentrantLock()
    private val mCurrentAuthState = AtomicReference<AuthState>()
    private val mLogger = LoggerFactory.getLogger(javaClass)

    /** The same state as getCurrent(), for Kotlin callers that read it as a property. */
    val current: AuthState
        /**
         * The JvmName is needed because the default getter would be named getCurrent, which
         * clashes with the function of the same name on the JVM.
         */
        @JvmName("currentState") get() = getCurrent()

    fun getCurrent(): AuthState {
        mCurrentAuthState.get()?.let { return it }

        val state = readState()
        // When two threads load at once, only the first compareAndSet wins and the other thread
        // returns the winner's state, so every caller ends up with the same instance.
        return if (mCurrentAuthState.compareAndSet(null, state)) state else mCurrentAuthState.get()
    }

    fun replace(state: AuthState): AuthState {
        // The state is stored first and cached second; a failed commit is only logged, and the
        // state is cached anyway.
        writeState(state)
        mCurrentAuthState.set(state)
        return state
    }

    fun updateAfterAuthorization(response: AuthorizationResponse?, ex: AuthorizationException?): AuthState {
        val current = getCurrent()
        // AuthState.update changes this shared object itself, so anyone already holding it sees
        // the change before replace stores it.
        current.update(response, ex)
        return replace(current)
    }

    fun updateAfterTokenResponse(response: TokenResponse?, ex: AuthorizationException?): AuthState {
        val current = getCurrent()
        current.update(response, ex)
        return replace(current)
    }

    /** A missing or unreadable stored state gives a new, empty one. */
    private fun readState(): AuthState = mPrefsLock.withLock {
        val currentState = mPrefs.getString(KEY_STATE, null) ?: return AuthState()
        try {
            AuthState.jsonDeserialize(currentState)
        } catch (ex: JSONException) {
            mLogger.warn("Failed to deserialize stored auth state - discarding")
            AuthState()
        }
    }

    private fun writeState(state: AuthState) = mPrefsLock.withLock {
        // commit writes synchronously and reports success, unlike apply.
        if (!mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit()) {
            mLogger.error("Failed to write the auth state to shared prefs")
        }
    }

    companion object {
        private const val STORE_NAME = "AuthState"
        private const val KEY_STATE = "state"

        /**
         * The manager is held weakly, so it can be collected once no caller keeps it; the next
         * getInstance then builds a new one that reloads the state from prefs.
         */
        private val INSTANCE_REF = AtomicReference(WeakReference<AuthStateManager>(null))

        fun getInstance(context: Context): AuthStateManager {
            var manager = INSTANCE_REF.get().get()
            if (manager == null) {
                manager = AuthStateManager(context.applicationContext)
                INSTANCE_REF.set(WeakReference(manager))
            }
            return manager
        }
    }
}
