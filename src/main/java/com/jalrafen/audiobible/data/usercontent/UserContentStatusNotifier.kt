/*
 * Event notifier typed to user-content event syncs, created by UserContentHelper.
 */
package com.jalrafen.audiobible.data.usercontent

import com.jalrafen.audiobible.util.EventNotifier

class UserContentStatusNotifier : EventNotifier<UserContentHelper.UserContentEventSync>()
