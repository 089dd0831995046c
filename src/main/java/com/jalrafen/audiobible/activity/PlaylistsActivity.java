/*
 * Shows the playlists screen and picks its first fragment from the launching intent. A playlist
 * import intent has the file at its data URI read and imported, a UUID extra naming a stored
 * playlist opens that playlist's sections, and anything else opens the playlist list. Fragments
 * are pushed only when there is no saved state, so a restored activity keeps its existing
 * fragments.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsSectionsFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class PlaylistsActivity extends BaseFragmentActivity
{
	public static final String TAG = "tag";
	public static final String PLAYLIST_UUID = "playlist_uuid";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		setGAScreenName("Playlists");
		setContentView(R.layout.activity_generic_fragment);
		setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.playlists_title);

		if(!isFinishing())
		{
			if(savedInstanceState == null)
			{
				PlaylistsFragment fragment = null;

				if(intent != null)
				{
					// On a successful import, no fragment is pushed here.
					if(Managers.get(UserContentManager.class).isPlaylistImportIntent(intent))
					{
						Uri uri = intent.getData();
						if(uri != null)
						{
							// try-with-resources closes the file descriptor; a read failure falls
							// back to showing the playlist list.
							try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r"))
							{
								if(pfd != null)
								{
									intent.setData(null);
									FileDescriptor fd = pfd.getFileDescriptor();
									FileInputStream fis = new FileInputStream(fd);
									String xml = FileUtils.readText(fis);
									// The import result is not checked here, and no fragment is
									// pushed on this path.
									Managers.get(UserContentManager.class).importPlaylist(this, xml, null);
								}
							}
							catch(IOException ignored)
							{
								//  Unable to read the playlist file, fall back to the playlist list
								fragment = new PlaylistsFragment();
								push(fragment, "", false);
							}
						}
					}
					else
					{
						String playlistUUID = intent.getStringExtra(PLAYLIST_UUID);
						Playlist playlist = null;
						if(!TextUtils.isEmpty(playlistUUID))
						{
							playlist = Managers.get(UserContentManager.class).getPlaylist(playlistUUID);
						}

						if(playlist != null)
						{
							PlaylistsSectionsFragment playlistsSectionsFragment = new PlaylistsSectionsFragment();
							Bundle args = new Bundle();
							// The fragment argument key is "playlistUUID", not this activity's
							// PLAYLIST_UUID extra key.
							args.putString("playlistUUID", playlistUUID);
							playlistsSectionsFragment.setArguments(args);
							push(playlistsSectionsFragment, playlist.getName(), false);
						}
						else
						{
							fragment = new PlaylistsFragment();
							String initialTagToSelect = intent.getStringExtra(TAG);
							push(fragment, "", false);
						}
					}
				}
				else
				{
					// Without an intent the playlist list is shown.
					fragment = new PlaylistsFragment();
					push(fragment, "", false);
				}
			}
		}
	}
}
