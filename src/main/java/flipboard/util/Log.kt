/*
 * Provides named loggers that can be switched on and off, format a message, prefix it with its
 * level and (except for "main") the logger's name, and write it to Android logcat in pieces of at
 * most 2048 characters. The companion keeps one map of loggers keyed by name, filled lazily from
 * the keys in logPrefs. getLog returns a logger from that map and adds a disabled one for an
 * unknown name. Loading the companion also installs a process-wide uncaught exception handler that
 * logs and records the crash, then passes it to the handler set before it.
 */
package flipboard.util

import android.support.v4.util.ArrayMap
import flipboard.toolbox.Format
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import rx.Observable
import rx.Subscription

/**
 * Wrapper for an individual named log that can be turned on and off.
 */
class Log(@JvmField val name: String, @JvmField var enabled: Boolean) {
    /** Whether the log writes (same as [enabled]). */
    var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    enum class Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Synchronized on the instance, so concurrent calls on one logger write their chunks one
     * message at a time; a disabled logger skips even the formatting.
     */
    @Synchronized private fun logMessage(level: Level, format: String, vararg args: Any?) {
        if (isEnabled) {
            val message1 = Format.format(format, *args)
            val message: String
            // For a WARN message "x", main writes "[WARN:2] x" and a logger named "net" writes
            // "net: [WARN:2] x"; the number is the level's ordinal.
            if ("main" == name) {
                message = Format.format("[%s:%d] %s", level, level.ordinal, message1)
            } else {
                message = Format.format("%s: [%s:%d] %s", name, level, level.ordinal, message1)
            }
            Log.writeToLogcat(level, message)
        }
    }

    @JvmOverloads
    fun debug(format: String, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null) {
        logMessage(Level.DEBUG, format, arg1, arg2, arg3)
    }

    fun debug(format: String, vararg args: Any?) {
        logMessage(Level.DEBUG, format, *args)
    }

    @JvmOverloads
    fun info(format: String, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null) {
        logMessage(Level.INFO, format, arg1, arg2, arg3)
    }

    fun info(format: String, vararg args: Any?) {
        logMessage(Level.INFO, format, *args)
    }

    @JvmOverloads
    fun warn(format: String, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null) {
        logMessage(Level.WARN, format, arg1, arg2, arg3)
    }

    @JvmOverloads
    fun error(format: String, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null) {
        logMessage(Level.ERROR, format, arg1, arg2, arg3)
    }

    fun debugException(t: Throwable) {
        debug("%-E", t)
    }

    fun warnException(t: Throwable) {
        warn("%-e", t)
    }

    fun errorException(t: Throwable) {
        error("%-E", t)
    }
    companion object {
        /** Lazy-initialized collection of known Log instances.  */
        private val logs: Lazy<ArrayMap<String, Log>> = lazy {
            // Reading logPrefs here touches shared preferences, which is why loadLogs forces this
            // block on an IO thread.
            val set = logPrefs.all.keys
            val logs = ArrayMap<String, Log>()

            for (name in set) {
                // Every key in the preferences becomes an enabled logger, whatever value is stored
                // under it.
                logs.put(name, Log(name, true))
            }
            logs
        }

        fun getLogs(): ArrayMap<String, Log> {
            return logs.value
        }

        val logTag = "flip"

        /**
         * Created directly and not put in the logs map, so getLog("main") returns a separate
         * instance unless "main" is a stored key.
         */
        @JvmField val main = Log("main", true)

        /**
         * Declared before init so it captures the handler in place before the replacement;
         * reversing the order would make the new handler forward to itself.
         */
        val defaultExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        /**
         * Log the uncaught exception to our logging system, record it with the usage manager, and then call
         * the default unhandled exception handler.
         */
        init {
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                Log.main.error("%-E", ex)
                // Fills in the shared usage manager when it is still null, before the crash is
                // recorded.
                if (UsageEvent.sharedUsageManager == null) {
                    UsageEvent.sharedUsageManager =  FlipboardUsageManager.sharedInstance
                }
                FlipboardUsageManager.sharedInstance.recordUncaughtException(thread, ex)
                HappyUser.recordCrash()
                // Forwarded only after logging and recording; when no handler existed before, the
                // ?. operator skips the call.
                Log.defaultExceptionHandler?.uncaughtException(thread, ex)
            }
        }

        /** Logs on [log] at the given level (static forms of the instance methods). */
        @JvmStatic fun debug(log: Log, format: String, vararg args: Any?) = log.debug(format, *args)

        @JvmStatic fun info(log: Log, format: String, vararg args: Any?) = log.info(format, *args)

        /**
         * Warn and error call logMessage directly, while debug and info go through the instance
         * overloads; all four pass the same enabled check.
         */
        @JvmStatic fun warn(log: Log, format: String, vararg args: Any?) = log.logMessage(Level.WARN, format, *args)

        @JvmStatic fun error(log: Log, format: String, vararg args: Any?) = log.logMessage(Level.ERROR, format, *args)

        /** Logs an informational message on [log]. */
        @JvmStatic fun logMessage(log: Log, format: String, vararg args: Any?) = log.info(format, *args)

        @JvmStatic fun getLog(name: String): Log {
            return getOrCreateLog(name)
        }

        /**
         * Synchronized on the companion so two threads asking for one new name share a single
         * instance; loggers created here start disabled.
         */
        @Synchronized private fun getOrCreateLog(name: String): Log {
            var log: Log? = getLogs().get(name)
            if (log == null) {
                log = Log(name, false)
                getLogs().put(name, log)
            }
            return log
        }

        @JvmStatic val logNames: Collection<String>
            /**
             * Returns a sorted copy, so later additions to the map do not appear in it.
             */
            @Synchronized get() = logs.value.keys.sorted()

        /**
         * Write a log message to logcat under the "flipapi" tag.
         */
        @JvmStatic fun log(level: Level, format: String, vararg args: Any?) {
            Log.writeToFlipApi(level, format, *args)
        }

        /**
         * Has no enabled check and writes under the "flipapi" tag without a logger name.
         */
        fun writeToFlipApi(level: Level, format: String, vararg args: Any?) {
            val message1 = Format.format(format, *args)
            val message: String
            message = Format.format("[%s:%d] %s", level, level.ordinal, message1)
            val CHUNK = 2 * 1024
            var i = 0
            val len = message.length
            // A 5000-character message is written as pieces of 2048, 2048 and 904 characters; an
            // empty message writes nothing.
            while (i < len) {
                val advance = Math.min(len - i, CHUNK)
                val messages = message.substring(i, i + advance)
                when (level) {
                    Log.Level.DEBUG -> android.util.Log.d("flipapi", messages)
                    Log.Level.INFO -> android.util.Log.i("flipapi", messages)
                    Log.Level.WARN -> android.util.Log.w("flipapi", messages)
                    Log.Level.ERROR -> android.util.Log.e("flipapi", messages)
                }
                i += CHUNK
            }
        }

        /**
         * Used by every named logger, under the "flip" tag, with the same chunking as
         * writeToFlipApi.
         */
        fun writeToLogcat(level: Level, message: String) {
            val CHUNK = 2 * 1024
            var i = 0
            val len = message.length
            while (i < len) {
                val advance = Math.min(len - i, CHUNK)
                val messages = message.substring(i, i + advance)
                when (level) {
                    Level.DEBUG -> android.util.Log.d(logTag, messages)
                    Level.INFO -> android.util.Log.i(logTag, messages)
                    Level.WARN -> android.util.Log.w(logTag, messages)
                    Level.ERROR -> android.util.Log.e(logTag, messages)
                }
                i += CHUNK
            }
        }

        /**
         * Mask a string by returning only its last `count` chars.
         */
        @JvmStatic fun maskString(count: Int, str: String?): String {
            if (str == null) {
                return "n/a"
            }
            // With count 4, "abcdef" becomes "****cdef", while "abc", being no longer than count,
            // becomes "*abc".
            val mask = if (str.length > count) str.substring(str.length - count, str.length) else str
            return if (str.length > count) "****" + mask else "*" + mask
        }

        /**
         * Kick off filling in of logs map and return the subscription.
         */
        fun loadLogs(): Subscription {
            // The empty observable completes at once on an IO thread, and the completion callback
            // reads logs.value only to build the lazy map, and so read the preferences, off the
            // caller's thread.
            return Observable.empty<Any>()
                    .subscribeOnIo()
                    .doOnCompleted {
                        logs.value.size
                    }
                    .subscribe()
        }
    }
}
