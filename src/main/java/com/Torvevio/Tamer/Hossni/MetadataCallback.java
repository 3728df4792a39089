/*
 * Turns stream metadata for one playlist item into the activity's track-info fields, then shows
 * the track-info dialog. It first removes the GET_TRACK_INFO_ID dialog and clears the task, then
 * fills the title and status block and blanks the other fields. It clears the pending item last,
 * just before showing the dialog.
 */
package com.Torvevio.Tamer.Hossni;

final class MetadataCallback implements OnMetadataListener
{
	final Audio68050 audioActivity;
	final AudioItem audioItem;

	MetadataCallback(Audio68050 audio, AudioItem item) {
		audioActivity = audio;
		audioItem = item;
	}

	@Override
	public final void onMetadataReceived(StreamInfo2 info) {
		audioActivity.removeDialog(Audio68050.GET_TRACK_INFO_ID);

		audioActivity.clearTrackInfoTask();

		// Null, or the empty instance compared by reference, leaves only the item title and an
		// empty status block.
		if (info == null || info == StreamInfo2.empty()) {
			audioActivity.trackInfoTitle = audioItem.getTitle();
			audioActivity.trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");

			// A non-empty stream title follows a blank line. For example, item "Radio" with stream
			// title "Song" gives "Radio", two line separators, then "Song".
			if (info.getStreamTitle().length() > 0) {
				audioActivity.trackInfoTitle = audioItem.getTitle() + newline + newline + info.getStreamTitle();
			} else {
				audioActivity.trackInfoTitle = audioItem.getTitle();
			}

			// Any nonzero stream status counts as online. Each statistic after it is a formatted
			// string resource on its own line.
			audioActivity.trackInfoShoutcast = ((info.getStreamStatus() != 0) ? audioActivity
					.getString(R.string.metadata_status_online) : audioActivity
					.getString(R.string.metadata_status_offline))
					+ newline
					+ audioActivity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
							info.getUniqueListeners())
					+ newline
					+ audioActivity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())
					+ newline
					+ audioActivity.getString(R.string.metadata_max_listeners, info.getMaxListeners())
					+ newline
					+ audioActivity.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		// These fields are blanked so values from an earlier track-info display are not shown.
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoDescription = audioItem.getDescription();
		audioActivity.resetTrackInfoScroll();

		audioActivity.showingTrackInfo = true;

		audioActivity.clearPendingItem();
		audioActivity.showDialog(Audio68050.TRACK_INFO_ID);
	}
}
