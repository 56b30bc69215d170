/*
 * Creates the SQLite helper for the users database. A fresh install gets the magazines, accounts,
 * sections and userstate tables. An existing database from an older schema version runs only the
 * steps its version still lacks. Android calls onCreate or onUpgrade when the database is first
 * opened through the helper, not when invoke runs.
 */
package flipboard.service

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Log

internal class UsersDatabaseOpenHelperFactory(private val manager: FlipboardManager) : Function0<SQLiteOpenHelper> {
    override fun invoke(): SQLiteOpenHelper {
        // File users-v6.db at schema version 10. Raising this number makes existing installs go
        // through onUpgrade. Fresh installs skip onUpgrade entirely, so onCreate must always build
        // the newest schema.
        return object : SQLiteOpenHelper(FlipboardManager.app, "users-v6.db", null, 10) {
            override fun onCreate(db: SQLiteDatabase) {
                // onCreate already includes every column and table the migrations add, such as
                // metaData, descriptor and magazines, so a fresh schema matches an upgraded one.
                db.execSQL("CREATE TABLE " + "magazines" + "(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)")
                db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
                db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
                // syncNeeded and lastRefresh default to 0 when an insert leaves them out.
                db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
            }

            // Each case applies every migration step from its version up to the current one.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // For example, starting from 4 adds metaData and descriptor to sections and
                // accounts, creates magazines and drops boards. From 7 only magazines and the drop
                // remain, and from 8 or 9 only the drop. An old version matching no case changes
                // nothing here.
                when (oldVersion) {
                    4 -> {
                        // These ALTERs are not caught. ADD COLUMN fails when the column already
                        // exists, and an SQLException leaves onUpgrade; SQLiteOpenHelper then
                        // rolls back its upgrade transaction and the stored version stays old.
                        db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                        Log.info(Log.main, "Added metaData BLOBs to accounts and sections")

                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log.info(Log.main, "Added descriptor to sections")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.info(Log.main, "Added descriptor to accounts")

                        try {
                            // IF NOT EXISTS makes this a no-op when magazines is already there.
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + "magazines" + "(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)")
                            Log.info(Log.main, "Added magazines table")
                        } catch (se: SQLException) {
                            Log.error(Log.main, "Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        // IF EXISTS lets databases that never had a boards table pass this step.
                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // From 5 the metaData columns already exist, so only the descriptor columns,
                    // magazines and the boards drop are applied.
                    5 -> {
                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log.info(Log.main, "Added descriptor to sections")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.info(Log.main, "Added descriptor to accounts")

                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + "magazines" + "(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)")
                            Log.info(Log.main, "Added magazines table")
                        } catch (se: SQLException) {
                            Log.error(Log.main, "Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // From 6 only accounts still lacks descriptor, followed by the magazines step
                    // and the drop.
                    6 -> {
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.info(Log.main, "Added descriptor to accounts")

                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + "magazines" + "(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)")
                            Log.info(Log.main, "Added magazines table")
                        } catch (se: SQLException) {
                            Log.error(Log.main, "Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // From 7 both tables have descriptor, so only the magazines step and the drop
                    // run.
                    7 -> {
                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + "magazines" + "(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)")
                            Log.info(Log.main, "Added magazines table")
                        } catch (se: SQLException) {
                            Log.error(Log.main, "Error adding the magazines table")
                            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // Versions 8 and 9 only need the boards drop.
                    8, 9 -> {
                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    else -> Unit
                }
            }
        }
    }
}
