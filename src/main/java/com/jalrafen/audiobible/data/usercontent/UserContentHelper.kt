/*
 * Binds the manager helper base to the user-content event sync type, with createNotifier returning
 * a new status notifier each call.
 */
package com.jalrafen.audiobible.data.usercontent

import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.EventSync

open class UserContentHelper :
    ManagerHelper<UserContentHelper.UserContentEventSync, UserContentStatusNotifier>()
{
    abstract class UserContentEventSync : EventSync()

    override fun createNotifier(): UserContentStatusNotifier
    {
        return UserContentStatusNotifier()
    }
}
