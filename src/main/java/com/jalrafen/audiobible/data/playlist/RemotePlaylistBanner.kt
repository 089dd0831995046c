/*
 * Pairs light and dark banner images with a link and optional playlist.
 */
package com.jalrafen.audiobible.data.playlist

class RemotePlaylistBanner(
    val imageURL: String?,
    val imageDarkURL: String?,
    val url: String?,
    val playlist: RemotePlaylist?
)
