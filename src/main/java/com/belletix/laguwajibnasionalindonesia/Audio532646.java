/*
 * Shows a fixed audio playlist in a RecyclerView and controls a bound playback service by sending
 * it start-service intents. The play and pause buttons, seek bar, time labels and title text
 * follow the service's state. The playlist is either built straight from resource arrays or, when
 * it is expandable, loaded and expanded by a separate playlist-manager service, which hands the
 * result back through a static slot and a local broadcast. A second bound service handles
 * downloads, and a background task brings each item's cache state in line with the files on disk
 * and with what is playing. Bindings and receivers are set up in onStart and released in onStop,
 * and shuffle and repeat modes are kept in shared preferences.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the view click listener, the row click listener and the row context-menu
 * listener, so onClick, onItemClick and onCreateItemContextMenu receive the events for every
 * control and every playlist row.
 */
public class Audio532646 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean analyticsEnabled = true;

    /**
     * Builds "title (artist, album, shoutcast)" with empty parts and their commas left out. For
     * example, title "Song", artist "A", shoutcast "S" and no album give "Song (A, S)". A URL
     * track gets a space and its uri appended. Without a title the uri alone is used, and a null
     * track gives an empty label. A non-empty label is then put into the listening_to string.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackInfo = "";
        if (track != null) {
            String title = track.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = track.artist;
                String album = track.album;
                String shoutcast = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasArtist || hasAlbum || hasShoutcast) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasShoutcast) {
                            trackInfo += ", " + shoutcast;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasShoutcast) {
                            trackInfo += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackInfo += shoutcast;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                if (track.hasUrl()) {
                    String url = track.url;
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += url;
                }
            } else {
                String title2 = track.url;
                if (title2 != null && title2.length() > 0) {
                    trackInfo = track.url;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Records the request code and the playlist index in fields before anything else, because the
     * permission flow is asynchronous and these fields are what onRequestPermissionsResult and
     * onSaveInstanceState read later. The pendingRingtoneType field receives the playlist index,
     * not a RingtoneManager type. There are three paths: storage permission already granted
     * applies the sound at once; a rationale is owed, so a confirm dialog is shown first;
     * otherwise the system permission request is made directly.
     */
    private void requestRingtoneAccess(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        // Permission already granted, so set the sound
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Maps the request codes 1, 2 and 3 to the RingtoneManager type to apply. Any other
            // code applies nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case REQUEST_RINGTONE_APPLY:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_APPLY:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_APPLY:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No permission callback will follow on this path, so the pending pair is reset to -1
            // here.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // OK and Cancel share this one listener, and the which argument tells them apart. Only
            // OK goes on to the system permission request.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio532646.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, ends the flow, so nothing stays
                            // pending.
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or a tap outside does not reach the click
                    // listener, so the pending pair is cleared here as well.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
        } else {
            // No rationale is needed, so the request goes straight to the system, and the result
            // comes back through onRequestPermissionsResult with this requestCode.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Asks the playlist-manager service to load the saved playlist file, passing the file name and
     * the maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles. onCreate passes 0 instead of the one-day limit when a
     * track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.LOAD", null, this, Audio532646_PlaylistManager.class);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the metadata fetched for a track and turns it into the fields that onPrepareDialog
     * shows. The pending task and item are cleared first, so onSaveInstanceState no longer saves a
     * fetch that has finished. The dialog work is posted to the handler created with the activity,
     * so it runs on the main thread whatever thread called this method. The progress dialog is
     * removed before the info dialog is shown.
     */
    void showTrackInfo(AudioItem track, TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        final AudioItem item = track;
        final TrackInfo2 trackInfo = info;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackHelp;
                    // The comparison with TrackInfo2.empty() is by reference. Either null or that
                    // instance means there is no stream status, so only the item's own title is
                    // shown and the status section is left empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        trackHelp = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, item title "Radio" and song title "Tune" give "Radio",
                            // a blank line, then "Tune". With an empty song title, only "Radio" is
                            // shown.
                            trackTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A nonzero online flag selects the online status string; zero selects the
                        // offline one.
                        int stringResId = trackInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackHelp = getString(stringResId);
                        // The status text is built line by line with the system line separator, in
                        // this order: online state, current and unique listeners, peak listeners,
                        // maximum listeners, bitrate.
                        trackHelp += newline +
                                       getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackHelp += newline +
                                       getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackHelp += newline +
                                       getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackHelp += newline +
                                       getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those three
                    // sections; a stream dialog shows only the title, the status text and the
                    // description.
                    trackShoutcast = trackHelp;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly fetched dialog starts scrolled to the top. Only a restored dialog
                    // keeps its saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary (inactive) color. SHUFFLE keeps the
     * current drawable and tints it with the accent color. Any other value resets the icon in the
     * secondary color and returns early. The colors come from applyThemeColor, so they are only
     * meaningful after that has run.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK switches to the repeat-one
     * icon in the accent color. ALL_TRACKS shows the plain repeat icon and ends tinted with the
     * accent color. Any other value resets the icon in the secondary color and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons get the same click listener, which checks BUTTON_POSITIVE against
     * BUTTON_NEGATIVE. The cancel listener covers dismissal by back or an outside tap, which calls
     * neither button.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when the service is
     * playing and its playlist is this activity's. For example, while the service plays another
     * activity's playlist, this screen still shows play. The buttons are looked up once and
     * cached, and a layout without them is skipped.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean enablePause = isPlaying && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (enablePause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (enablePause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * pendingTask is the running metadata fetch. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when results arrive. pendingItem is the
     * track being fetched; it is saved across recreation so the fetch can start again when the
     * dialog is prepared.
     */
    MetadataTask pendingTask;
    AudioItem pendingItem;
    /**
     * Bundle key under which pendingItem is saved while a metadata fetch is outstanding.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Returns false when no cache service is bound or the name is null or empty; otherwise it
     * checks whether the file exists at the path the cache service gives for that name. The
     * background cache task calls it for each cached item.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to decide whether to fetch stream metadata or to show empty info for
     * that url.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast, so a quick run of announcements replaces the text on screen instead of
     * queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Writing system sound settings needs a grant made by the user in a system settings screen,
     * not a runtime permission dialog. This stores the pending pair, asks for confirmation, and on
     * OK opens that screen for this app. The return lands in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION, which continues with the storage permission step.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.belletix.laguwajibnasionalindonesia"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        );
    }

    // Keeps the service's playlist position and state when a reloaded playlist replaces it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the playback service is bound and a new playlist exists.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // If the service holds no playlist, no position or state is carried over, but the new
            // playlist is still handed to the service below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist isEqualTo the activity's current one, the index is
                // left as the new playlist has it, and only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // The service is playing some unrelated playlist, so the method returns
                    // without replacing it, and that playback is left alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own current index is trusted only if the item at that
                    // index is the one the service reports as playing. Otherwise the playing item
                    // is looked up in the new playlist, first as an item and then by its url, and
                    // the index is -1 when nothing is playing. For example, the service on index 4
                    // with a different current item triggers the search.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOf(track.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 or an out-of-range value leaves the new
                    // playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist so its rows show the
                // right playing or paused mark.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 each time a playlist is handed to the service, as every
            // other hand-over in this activity also does.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A color of -1 means "take it from the toolbar theme": the accent becomes that theme's
     * primary color, or keeps its current value if the theme attribute is missing. The secondary
     * color starts equal to the accent and becomes the theme's inactive variant of it when the
     * theme resolves. The transport buttons, the title and both time labels are tinted with the
     * accent, and the mode icons with the secondary color. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the swatch text color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, com.belletix.laguwajibnasionalindonesia.R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        // The secondary color defaults to the accent, so controls still get a color when no
        // toolbar theme is set.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, com.belletix.laguwajibnasionalindonesia.R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);

        // The mode icons need colors that depend on the current mode, so they are redrawn after
        // the uniform secondary tint above.
        updateModeIcons();
    }

    /**
     * Checks conditions in this order and shows a long toast at the first one that fails: external
     * storage mounted, a playlist present, a valid index with an item, the item not a live stream,
     * and, for ringtones only, a device with telephony. When all pass, the item, the playlist
     * folder and the type are handed to SetRingtoneService, whose outcome comes back as a local
     * broadcast.
     */
    private void setAsSound(int index, int ringtoneType) {
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null) {
                    // Live streams can't be used as sounds
                    if (selectedItem.type.isLive()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, and the callers here pass only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        // Result will come from broadcast
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time label once and caches it. onStop does not clear this cache, unlike the
     * title and seek bar. A layout without the label is skipped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the tapped row current in the activity's playlist, then, only if the adapter returns
     * an item at that index and the service is bound, hands the playlist to the service with
     * auto-start off and sends the play action with TRACK_INDEX. If the service is not bound yet,
     * it binds with the same intent; otherwise the UI is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // Reads the item through the RecyclerView's adapter, so playlistView must already exist;
        // onCreate sets it up.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent playAtIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playAtIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
            startService(playAtIntent);

            // Dropping the cached title view makes refreshPlayerUi take the service's now-playing
            // text, because it replaces the title whenever titleView is null.
            this.titleView = null;
            // serviceStarted marks that a bind was requested, so onStart does not bind again and
            // onStop knows to unbind.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(playAtIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Finds the current-time label once and caches it; stopBlink and the blink timer also use this
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static final String EVENT_SUFFIX = "_event";

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * Returns the display name of a sound type. For example, TYPE_ALARM gives the alarm_sound
     * string, and any value outside the three supported types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing. It is saved with the instance state and
     * is compared against the no_track string elsewhere to decide whether the title may be
     * overwritten.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Builds a template playlist that carries only the key, the current modes and this activity's
     * class name, places it in the manager's static slot before the intent is sent, and sends
     * EXPAND with the resource array ids of files, titles, descriptions and types so the manager
     * can fill it. SAVE_AFTER_EXPANDING asks the manager to write the result to the playlist file.
     * The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532646_PlaylistManager.class);
        Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
        helper.key = PLAYLIST_ID;
        helper.expandMode = Playlist.ExpandMode.AUTOMATIC;
        helper.shuffleMode = getShuffleMode();
        helper.repeatMode = getRepeatMode();
        helper.activityClassName = getClass().getName();
        Playlist templatePlaylist = helper.build();

        Audio532646_PlaylistManager.setLoadedPlaylist(templatePlaylist);

        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532646_track_files);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532646_track_titles);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532646_track_descriptions);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532646_track_types);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner now, or marks it to start once the options menu exists; the
        // EXPANDED or ERROR broadcast stops it.
        showRefreshAction();
    }

    /** Lines the cache up with the files on disk, once both the cache and a playlist are here. */
    private void startCacheSync() {
        // Sync needs both the bound cache service and a playlist. cacheConnection and refreshList
        // both call this, so whichever of the two arrives second starts the task.
        if (cacheService == null || playlist == null) return;
        // Any earlier task is cancelled so only one sync runs at a time; host is set before
        // execute because doInBackground reads the playlist and the services through it.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        cacheTask.host = this;
        cacheTask.execute();
    }

    /**
     * Starts cache sync, then creates the adapter on first use or gives the existing one the new
     * playlist, and restores the scroll position that savePlaylistState stored under listIndex.
     * With both playlist and service present, it may then start playback.
     */
    private void refreshList() {
        if (this.playlistView == null) return;
        startCacheSync();

        PlaylistAdapter adapter;
        if (this.playlistView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio532646);
            this.playlistView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // A track requested by the launching intent takes precedence. It is played only if the
            // service is stopped, or paused on a different playlist. For example, AutoPlayTrack 3
            // while the service plays another list leaves that playback alone. autoPlayTrack is
            // cleared either way, so the request is not retried.
            if (this.autoPlayTrack >= 0) {
                boolean changedPlaylist = !this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && changedPlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and the method returns
                // here.
                if (!this.refreshPending) {
                    return;
                }
                boolean changedPlaylist = !this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && changedPlaylist)) {
                    playTrackAt(0);
                }
            }
            // refreshPending is cleared only when playlist and service both exist; otherwise it
            // stays set for playbackConnection to act on.
            this.refreshPending = false;
        }
    }
    /**
     * The stream url for which onPrepareDialog shows empty info instead of fetching metadata. It
     * is saved and restored with the instance state, and declared volatile so a value written on
     * another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable reports as
     * needing expansion. It decides whether the playlist is loaded, expanded and saved through the
     * manager service or built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Label resource id from AppInfo, filled in onCreate while still -1, and used for the app name
     * in fallback share text.
     */
    int sourceId = -1;
    private boolean localBroadcasterPending;
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * A named preferences file, unlike getPreferences used for the list position, so shuffle and
     * repeat modes are stored under this fixed name.
     */
    private static final String BASE_SHARED_PREFS_NAME = "com.belletix.laguwajibnasionalindonesia.AudioActivity";

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(BASE_SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference decides the mode, with OFF when nothing is stored, so the playlist and
     * service fallbacks run only if the preferences object is null. Enum valueOf throws
     * IllegalArgumentException if the stored name matches no constant. For example, a stored
     * "ONE_TRACK" gives ONE_TRACK.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        }
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode stored under KEY_SHUFFLE_MODE, with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            String name = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, using 0 when no row is
     * fully visible (-1). With a playlist present it also stores that playlist's playback state
     * name and current index. commit writes synchronously, so the values are on disk before
     * onPause returns; refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        int currentIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when service and playlist both exist and the service's playlist isSameAs this one.
     * Most UI updates and the receiver's broadcast handling check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) no user grant for writing settings is needed, so only newer devices consult
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }
    /**
     * -1 means no set-as request is in progress. Together with pendingRingtoneType, which holds
     * the playlist index, it is saved in onSaveInstanceState and restored in onCreate.
     */
    private int pendingRequestCode = -1;

    /**
     * Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the spinner once the item has been created.
     */
    private void showRefreshAction() {
        boolean doProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            doProgress = false;
        }
        this.progressWhenReady = doProgress;
    }

    /**
     * Finds and caches the seek bar if needed, then puts both the bar and the current-time label
     * back to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner and clears the deferred flag, so a later menu creation does not start
     * it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }
    /**
     * Holds the playlist index of the pending set-as request; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Set when a spinner is wanted before the menu exists; saved with the instance state.
     */
    private boolean progressWhenReady;

    /**
     * Finds the seek bar again on every call, because onStop clears it. When the service plays
     * this playlist, the bar is enabled, its listener is set and the buttons follow the service.
     * Once the service is ready, the bar's maximum becomes the duration and the position and time
     * labels are copied, with -1 shown as 0:00. Otherwise every control is reset to the no-track
     * state and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isReady()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is set, or it
                    // still reads no_track, so text already shown, such as an error message, is
                    // kept.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        String seekText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(seekText);
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress ticker, which reposts itself while the
                        // service keeps playing.
                        this.seekBar.postDelayed(this.progressTicker, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek the service; the ticker and the broadcasts set progress
                // programmatically with fromUser false, so their updates do not turn into seeks.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio532646.this.audioService != null) {
                            // Seeks only when the service is on this playlist; the label follows
                            // the drag in either case.
                            if (Audio532646.this.isPlayingThisPlaylist()) {
                                Audio532646.this.audioService.seekTo(progress);
                            }
                            // Whether playing or not, update the current play time
                            String seekText = TimeFormatter.format(progress);
                            Audio532646.this.setCurrentTimeText(seekText);
                        }
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                this.setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                // Redraws the rows so none keeps a playing mark once this playlist is no longer
                // active.
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the activity's playlist in the manager's static slot, then sends SAVE with the file
     * name; the manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.action.SAVE", null, this, Audio532646_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio532646_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Starts the blink timer, whose runnable toggles the current-time label; it runs while
     * playback is paused.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Acts only once the current-time label has been found, so the view can be made visible again
     * after the timer stops.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            // Make sure we aren't blinking when playback stops
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode icons from the modes stored in preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
     * to playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row position and its
     * group id names the action, and onContextItemSelected reads both. The ringtone entry needs
     * telephony. For a cacheable, non-live item, a queued or downloading item offers cancel, a
     * cached one offers delete, and any other offers download-and-play and download.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null
                && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache, and a download can be cancelled or
            // deleted.
            if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                CacheItem.CacheState cacheState = cacheService.getCacheItem(item.url).state;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(GROUP_STOP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.url)) {
                    contextMenu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // Strings
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio532646_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * The parent activity class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(com.belletix.laguwajibnasionalindonesia.R.array.activity_000_classes); }
    // Booleans
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Only the return from the write-settings screen is handled. If writing is now allowed and a
     * request is pending, the flow moves on to the storage permission step; otherwise the pending
     * pair is dropped. The result is passed to super in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1
                            && this.pendingRingtoneType != -1) {
                        requestRingtoneAccess(this.pendingRequestCode, this.pendingRingtoneType);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or at
     * 0 without a playlist. Pause and stop just send their actions. Previous and next go to the
     * service only when it plays this playlist; otherwise they move the local playlist's cursor
     * and redraw the rows. Shuffle toggles, and repeat cycles through its three modes with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While another playlist plays, previous only moves the highlighted current row
                // here and does not touch playback.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Two states only: SEQUENTIAL becomes SHUFFLE, and anything else becomes
                // SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // each with its own announcement.
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * True from the moment a bind is requested, before onServiceConnected sets serviceBound, so
     * onStart does not bind twice and onStop unbinds even a bind that has not yet connected.
     */
    private boolean serviceStarted = false;

    /**
     * The menu item's id is the playlist position written by onCreateItemContextMenu; -1 marks an
     * item this menu did not add, which goes to super. The group id picks the action. Each handled
     * group returns true, even when a precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // metadata fetch for pendingItem.
            case GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        this.pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case GROUP_RINGTONE:
                // Ringtone, notification and alarm share a two-step flow: the write-settings grant
                // first if it is missing, then the storage permission, then setAsSound.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(REQUEST_RINGTONE_APPLY, index);
                    } else {
                        this.requestWriteSettingsAccess(REQUEST_RINGTONE_APPLY, index);
                    }
                }
                return true;
            case GROUP_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(REQUEST_NOTIFICATION_APPLY, index);
                    } else {
                        this.requestWriteSettingsAccess(REQUEST_NOTIFICATION_APPLY, index);
                    }
                }
                return true;
            case GROUP_ALARM:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(REQUEST_ALARM_APPLY, index);
                    } else {
                        this.requestWriteSettingsAccess(REQUEST_ALARM_APPLY, index);
                    }
                }
                return true;
            case GROUP_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    int errorResId;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            // Share text comes from buildTrackLabel; when that is empty, it falls
                            // back to "listening to" plus the app's name.
                            String extraText = this.buildTrackLabel(track);
                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Prepares a PendingIntent that starts AudioService's PLAY for this index, carrying
            // the playlist id, the manager's action prefix, the title, and a nested PendingIntent
            // that reloads the playlist from its file. This is passed along with the download
            // request for autoplay. Each PendingIntent gets a fresh request code from IdGenerator,
            // because the system reuses an existing PendingIntent whose code and intent match, and
            // extras are not part of that match.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null
                            && trackItem.isCacheable()
                            && !trackItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist templatePlaylist = playlist;

                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                        if (templatePlaylist != null) {
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_ID", templatePlaylist.id);
                        }
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio532646_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio532646_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // Calls the bound cache service directly; without a binding, it
                                // sends the same request as a DOWNLOAD intent with AUTOPLAY and
                                // the play intent.
                                cacheService.download(trackItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Plain download with no autoplay, either through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null
                            && track.isCacheable()
                            && !track.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case GROUP_STOP_DOWNLOAD:
                if (this.playlist != null && cacheService != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;
            case GROUP_PLAY:
            case GROUP_PLAY_FILE:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when this row is the current track of the playlist the service is
            // playing; any other row is consumed with no effect.
            case GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case GROUP_STOP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            // For the track that is playing, rewinds the service to 0 and clears its stored
            // progress. For any other row, only the stored progress is cleared, which needs the
            // cache service. The rows are redrawn only if one of these happened.
            case GROUP_RESET:
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    boolean fileIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);
                    if (fileIsPlaying) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUrl(index), 0);
                        }
                        handled = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUrl(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file for the row's url, through the bound service or through a
            // DELETE intent.
            case GROUP_DELETE:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belletix.laguwajibnasionalindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                if (groupId >= GROUP_RINGTONE && groupId <= GROUP_SHARE) {
                    return true;
                }
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Steps run in this order: inflate the controls stub, wire the control listeners, set up the
     * RecyclerView, restore saved state, read the launch extras, obtain the playlist, then set the
     * volume stream, the ad banner and the theme colors. Unless the manager is already loading, an
     * expandable playlist is requested from the manager and a plain one is built from resources
     * and shown at once. While the manager is busy, its broadcast delivers the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio532646_activity_title);

        // Local flag that becomes true when a track-info dialog, or a fetch for one, is being
        // restored; it selects a max age of 0 for the load.
        boolean showingTrackInfo = false;

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its layout's root instead of taking
            // the stub's.
            controls.setInflatedId(View.NO_ID);
            boolean hasLayout = controls.inflate() != null;
            if (!hasLayout) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // playlistView and layoutManager are used without null checks later, so they must exist
        // from here on.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (sourceId == -1) {
            this.sourceId = AppInfo.getLabelResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A restored pendingItem means a fetch was under way; onPrepareDialog starts it again
            // for this item.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity does not replay the launch
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // Skips a new load while the manager is already loading this playlist; its broadcast will
        // deliver the result.
        if (!Audio532646_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                               R.array.Audio532646_track_types,
                               R.array.Audio532646_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Max age is 0 when a track-info dialog is being restored; otherwise it is the
                // one-day limit.
                long maxAge = showingTrackInfo || this.showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
                helper.key = PLAYLIST_ID;
                helper = helper.withResources(this,
                              R.array.Audio532646_track_files,
                              R.array.Audio532646_track_titles,
                              R.array.Audio532646_track_descriptions,
                              R.array.Audio532646_track_types);
                helper.expandMode = Playlist.ExpandMode.AUTOMATIC;
                helper.shuffleMode = this.getShuffleMode();
                helper.repeatMode = this.getRepeatMode();
                helper.activityClassName = this.getClass().getName();

                this.playlist = helper.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio532646_track_types,
                        R.array.Audio532646_track_files);
                // needRefresh keeps the refresh item in the options menu only for expandable
                // playlists.
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio532646_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            this.displayRotation = rotation;
        }
        this.applyThemeColor(-1);
    }

    /**
     * The track-info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; both OK and cancel clear showingTrackInfo. The progress dialog's
     * cancel stops the fetch, clears the pending state and removes the managed dialog, so it is
     * built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so it is neither reused
                            // nor restored after recreation.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when disabled. The
     * refresh item is kept only when needRefresh is set; the item is remembered for the spinner,
     * and a spinner requested earlier is started now. Without needRefresh, the item is removed and
     * the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean visible = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (Audio532646.this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, visible);
    }
    /**
     * True for expandable playlists, so the refresh item appears; saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item; null while the menu does not exist or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an outstanding metadata fetch, drops the service reference and stops the blink timer
     * so its runnable stops toggling the label.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        super.onDestroy();
    }
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Menu actions: jump to the current track, refresh (which saves the list position, then
     * expands), the three repeat modes, share, the two shuffle modes, and stop.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // Scrolls only when the service plays this playlist and is not stopped; otherwise
                // a toast says there is no current track.
                if (this.isPlayingThisPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String extraText = "";
                // Prefers the service's now-playing text plus the current item's url. For example,
                // now-playing "Song" with url "u" gives the listening_to text for "Song" followed
                // by a space and "u". Without a ready service, the current playlist item's label
                // is used, and the app's name is the last fallback.
                if (this.audioService != null && this.audioService.isReady()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = Audio532646.this.audioService.getCurrentItem();
                    if (trackItem != null
                            && trackItem.hasUrl()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += trackItem.url;
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrentItem();
                    extraText = this.buildTrackLabel(track);
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to,
                               AppInfo.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.localBroadcasterPending = false;
    }

    /**
     * For the info dialog, each of the five sections (artist, album, year, status, description)
     * shows its heading, rule and text only when its value is non-empty; an empty title falls back
     * to track_has_no_title. For the progress dialog, this is where the metadata fetch for
     * pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.title_text);
                if (titleText != null) {
                    if (this.trackTitle != null
                            && this.trackTitle.length() > 0) {
                        titleText.setText(this.trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // horizontalLine is reused for each section's divider in turn.
                View artistHeading = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.artist_heading);
                View horizontalLine = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.artist_text);
                if (this.trackArtist != null
                        && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.album_heading);
                horizontalLine = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.album_text);
                if (this.trackAlbum != null
                        && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.year_heading);
                horizontalLine = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.year_text);
                if (this.trackYear != null
                        && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.shoutcast_heading);
                horizontalLine = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.shoutcast_text);
                if (this.trackShoutcast != null
                        && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.description_heading);
                horizontalLine = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.description_text);
                if (this.trackDescription != null
                        && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because scrollTo has no effect until the dialog has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio532646.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (this.pendingItem != null) {
                final AudioItem item = this.pendingItem;
                // Live streams use a stream metadata task on the url, unless isNewHtml rejects
                // that url, in which case empty info is shown without fetching.
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        this.pendingItem = item;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio532646MetadataCallback(this, item));
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Audio532646TrackInfoCallback callback = new Audio532646TrackInfoCallback(this, item);
                    // Files packaged as assets are opened as AssetFileDescriptors; other items are
                    // read from their url by the file task. pendingTask is set before execute so a
                    // cancel can reach it.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.pendingTask = assetTask;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and url "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens the url as given.
                            if (folder != null
                                    && !("").equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // On a failed open the pending state is cleared and the item's own
                            // title and description are shown.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio532646ShowTrackInfo(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // Preparing the progress dialog with no pendingItem posts the error runnable
                // instead of starting a fetch.
                handler.post(new Audio532646TrackInfoError(this));
            }
        }
    }
    /**
     * Feature switches for the context and options menus. All start true, and the menu builders
     * check them before adding entries.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track index from the launching intent that should play once the playlist and service are
     * ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache-state file that cacheConnection asks the cache service to preload when it connects.
     */
    private static final String AUDIO_CACHE_STATE_FILENAME = "Audio532646_cache.dat";

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu is
     * shown, so a mode changed from the buttons is reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingRingtoneType supplies the playlist index of the item to apply. Only a granted first
     * result applies the sound. The pending pair is cleared after every result, including codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_APPLY:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_APPLY:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_APPLY:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Coming back from stopped with an expandable playlist, the manager's status decides what
     * happens: EXPANDED expands again, SAVED reloads with the one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio532646_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = PLAYLIST_MAX_AGE_MILLIS;
                this.loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the retain-for-configuration-change path; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.localBroadcasterPending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    /**
     * Saves pendingItem only while a fetch is outstanding. The dialog's scroll offset is read live
     * from its scroll view while it is showing. The dialog text, the spinner and refresh flags,
     * the expandable flag and the title text are saved as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.belletix.laguwajibnasionalindonesia.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, this.trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);

        // Save the pending set-as request.
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingRingtoneType", this.pendingRingtoneType);
    }
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Binds the playback service with the START action unless a bind is already in place, binds
     * the cache service, and registers three local receivers for playback, ringtone and
     * playlist-manager broadcasts, each only if not already registered. onStop undoes each of
     * these. The UI is refreshed last, from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound
                && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent startIntent = new Intent("com.belletix.laguwajibnasionalindonesia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is not later unbound.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist first, unless the manager is already saving it, then cancels
     * the cache task, unbinds both services, unregisters the receivers and drops the cached title
     * view and seek bar so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio532646_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds whenever a bind was requested, even one that has not connected yet, and resets
        // both flags so onStart binds again.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }
    protected LinearLayoutManager layoutManager;
    /**
     * Key given to the playlist expander to identify this activity's playlist.
     */
    private static final String PLAYLIST_ID = "Audio532646/playlist_973729_495624_532646";
    /**
     * File the manager loads from and saves to for this playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio532646_playlist.json";
    /**
     * One day in milliseconds; the max age used for normal loads of the saved playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * These codes serve both as system permission request codes and as pendingRequestCode values.
     */
    private static final int REQUEST_RINGTONE_APPLY = 1;
    private static final int REQUEST_NOTIFICATION_APPLY = 2;
    private static final int REQUEST_ALARM_APPLY = 3;
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final android.os.Handler handler = new Handler();
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /**
     * A swatch color of -1 leaves the controls background alone; any other color becomes the
     * controls' background. The text color then drives applyThemeColor, where -1 falls back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            View v = findViewById(R.id.music_controls);
            LinearLayout layout = (LinearLayout) v;
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it when switching on. The service's
     * playlist gets the same mode but is shuffled only when it is not the same track list as the
     * activity's. The icon, the stored preference and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same order twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }
    }

    /**
     * Receives the playlist manager's results. LOADED adopts the loaded playlist and saves it
     * back; NOT_LOADED falls back to expanding from resources; EXPANDED adopts the expanded
     * playlist and stops the spinner; ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. It is true when the service has no playlist or the same one,
                // and false without a service.
                boolean isPlaying = Audio532646.this.audioService == null ? false
                        : Audio532646.this.audioService.getPlaylist() == null
                        || Audio532646.this.audioService.getPlaylist().isSameAs(Audio532646.this.playlist);
                Playlist.RepeatMode repeat = Audio532646.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio532646.this.getShuffleMode();
                Playlist newPlaylist = Audio532646_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded playlist carried, so the
                    // user's current shuffle and repeat choices survive a reload.
                    Audio532646.this.playlist = newPlaylist;
                    Audio532646.this.playlist.repeatMode = repeat;
                    Audio532646.this.playlist.shuffleMode = shuffle;
                    Audio532646.this.syncServicePlaylist(Audio532646.this.playlist);

                    Audio532646.this.refreshList();
                    Audio532646.this.updateModeIcons();

                    // Writes the adopted playlist back to its file through the manager.
                    Audio532646.this.savePlaylist();

                    if (isPlaying) {
                        Audio532646.this.audioService.setPlaylist(Audio532646.this.playlist);
                        Audio532646.this.audioService.startIndex = 0;
                    }

                    Audio532646.this.refreshPlayerUi();
                    if (Audio532646.this.audioService != null
                            && Audio532646.this.isPlayingThisPlaylist()
                            && Audio532646.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio532646.this.startBlink();
                    }
                }
            } else {
                if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio532646.this.expandPlaylist();
                } else {
                    if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isPlaying = Audio532646.this.audioService == null ? false
                                : Audio532646.this.audioService.getPlaylist() == null
                                || Audio532646.this.audioService.getPlaylist().isSameAs(Audio532646.this.playlist);
                        Playlist.RepeatMode repeat = Audio532646.this.getRepeatMode();
                        Playlist.ShuffleMode shuffle = Audio532646.this.getShuffleMode();
                        Playlist expandedPlaylist = Audio532646_PlaylistManager.getLoadedPlaylist();
                        if (expandedPlaylist != null) {
                            Audio532646.this.playlist = expandedPlaylist;
                            Audio532646.this.playlist.repeatMode = repeat;
                            Audio532646.this.playlist.shuffleMode = shuffle;
                            Audio532646.this.syncServicePlaylist(Audio532646.this.playlist);
                            Audio532646.this.refreshList();

                            Audio532646.this.updateModeIcons();

                            if (isPlaying) {
                                Audio532646.this.audioService.setPlaylist(Audio532646.this.playlist);
                                Audio532646.this.audioService.startIndex = 0;
                            }
                        }
                        Audio532646.this.hideRefreshAction();
                    } else {
                        if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.belletix.laguwajibnasionalindonesia.Audio532646.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // PlaylistStatus.valueOf throws if the status string names no
                                    // constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING:
                                            Audio532646.this.hideRefreshAction();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belletix.laguwajibnasionalindonesia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Last title text shown, saved and restored with the instance state.
     */
    private String statusText;
    /**
     * True while the track-info dialog should be shown; cleared by its OK and cancel.
     */
    boolean showingTrackInfo;
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Each second, copies the service's position to the seek bar and label, with -1 shown as 0:00,
     * and reposts itself only while the service is playing. refreshPlayerUi starts it again when
     * playback resumes.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String seekText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(seekText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect, takes the service from the binder, points it at the cache file, preloads the
     * cache-state file, then starts a sync if a playlist is already present. On disconnect, the
     * references are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            cacheService.preloadFile(AUDIO_CACHE_STATE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
            playbackBinding = null;
        }
    };
    protected RecyclerView playlistView;
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Each tick flips the current-time label between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private AudioServiceReceiver audioReceiver = null;
    /**
     * Scroll offset of the description in the info dialog, saved on rotation and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private ImageButton pauseButton;
    /**
     * The info dialog's contents, written by showTrackInfo and the callbacks and saved with the
     * instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private Audio532646.PlaylistCacheTask cacheTask = null;
    /**
     * Unlike shuffle, the mode goes to the service through its setter and to the activity's
     * playlist directly; then the icon, the stored preference and the optional toast are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this activity's playlist. Preparing
     * shows the new title, the pause button and a zeroed seek bar. Stopped resets the bar and
     * shows play. Playing refreshes the UI, which restarts the ticker. Paused shows play and
     * starts blinking. Rows are redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to broadcasts about this activity's playlist
            if (!Audio532646.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.STATE");
                intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.PLAYER_TYPE", 0);
                // Requires the STATE extra: Enum valueOf throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio532646.this.audioService != null) {
                            Audio532646.this.setTrackTitleText(Audio532646.this.audioService.getNowPlayingText());
                        }
                        Audio532646.this.updatePlayButtons(true);
                        Audio532646.this.stopBlink();
                        if (Audio532646.this.seekBar != null) {
                            Audio532646.this.seekBar.setProgress(0);
                        }
                        Audio532646.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio532646.this.resetSeekBar();
                        Audio532646.this.updatePlayButtons(false);
                        Audio532646.this.stopBlink();
                        if (Audio532646.this.statusText != null
                                && !Audio532646.this.statusText.equals(Audio532646.this.getString(R.string.no_track))) {
                            // Blanks the title on stop unless it already reads no_track.
                            Audio532646.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio532646.this.refreshPlayerUi();
                        Audio532646.this.updatePlayButtons(true);
                        Audio532646.this.stopBlink();
                        break;
                    case Paused:
                        Audio532646.this.updatePlayButtons(false);
                        Audio532646.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio532646.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio532646.this.seekBar != null) {
                    int position = intent.getIntExtra("com.belletix.laguwajibnasionalindonesia.extra.SEEK_POSITION", 0);
                    Audio532646.this.seekBar.setProgress(position);
                    Audio532646.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.belletix.laguwajibnasionalindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked when the
                // service is stopped and the title shows something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio532646.this.audioService != null
                            && Audio532646.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio532646.this.statusText != null
                            && !Audio532646.this.statusText.equals(Audio532646.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio532646.this.getString(R.string.no_track);
                }
                Audio532646.this.setTrackTitleText(nowPlaying);
                return;
            }
            if (!"com.belletix.laguwajibnasionalindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belletix.laguwajibnasionalindonesia.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.belletix.laguwajibnasionalindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio532646.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }
    /**
     * The activity's playlist; playbackConnection may replace it with the service's own instance
     * when both are the same playlist.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Brings the cache states of the playlist's items in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set before execute; every read of the playlist and services goes through this reference.
         */
        Audio532646 host;

        /**
         * With the service bound, each item whose cache entry is ready is checked: a pinned item
         * is unpinned if caching is off or its file is gone; an unpinned DOWNLOADED item is pinned
         * if its file exists, or reset to NONE if not. Queued items are downloaded when
         * auto-download is on, and PLAYING or STREAMING marks move to STOPPED on every item except
         * the current one. The current track then gets STREAMING, PLAYING or PAUSED from the
         * service. Without the service, only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist hostPlaylist = this.host.playlist;
            boolean dirty = false;
            if (hostPlaylist != null
                    && this.host.cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                if (this.host.audioService != null) {
                    boolean isPlayingThisPlaylist = hostPlaylist.isSameAs(this.host.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track, and the status updates below also require
                    // isPlayingThisPlaylist.
                    AudioItem currentTrack = isPlayingThisPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = hostPlaylist.size();
                    // Checks isCancelled on each item, so onStop or a new sync stops the loop
                    // part-way.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = hostPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (this.host.cacheService.isReady(url)) {
                                CacheItem cache = this.host.cacheService.getCacheItem(url);
                                if (cache.pinned) {
                                    if (!(cacheEnabled && this.host.isCachedFilePresent(cache.fileName))) {
                                        this.host.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.host.isCachedFilePresent(cache.fileName)) {
                                        this.host.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                if (autoDownloadEnabled
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.host.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!isPlayingThisPlaylist
                                                || !isCurrentTrack)) {
                                    this.host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = hostPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = hostPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.host.cacheService.isReady(url)) {
                                CacheItem cache = this.host.cacheService.getCacheItem(url);
                                if (cache.pinned) {
                                    if (cacheEnabled && this.host.isCachedFilePresent(cache.fileName)) {
                                        continue;
                                    }
                                    this.host.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.host.isCachedFilePresent(cache.fileName)) {
                                        this.host.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService cacheService = this.host.cacheService;
            }
            // Whether any cache status changed, which tells onPostExecute whether to redraw.
            return new Boolean(dirty);
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled()
                    && dirty
                    && this.host.playlistView != null) {
                RecyclerView.Adapter adapter = this.host.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    private int displayRotation = -1;
    private static final int DIALOG_TRACK_INFO = 2;
    private SeekBar seekBar;
    private CacheConnectionState playbackBinding;
    /**
     * Set when the playback service connects and cleared in onDestroy; most methods check it for
     * null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcaster;
    private View trackInfoView;
    private PlayerType streamType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Set in onServiceConnected and cleared by disconnection or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Group ids for the context menu entries; onContextItemSelected switches on them.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_FILE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;
    /**
     * Default accent until applyThemeColor runs.
     */
    private int accentColor = -536870913;
    /**
     * On connect, refreshes the UI and starts blinking if paused on this playlist. If the service
     * already holds a non-empty playlist that isSameAs this one, the activity adopts the service's
     * instance so both share cursor and state. If the service holds no playlist or an empty one,
     * this playlist is handed over. Pending autoplay or refresh requests then start playback, and
     * the mode icons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on, activity and service work on the same playlist object, so
                        // position changes made by the service show up directly in the rows.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIcons();
        }

        // Only clears the bound flag; serviceStarted stays set, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Default inactive color until applyThemeColor runs.
     */
    private int secondaryColor = -536870913;
    /**
     * Cache file the cache service is pointed at when it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
}
