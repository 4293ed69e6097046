/*
 * Once tag info arrives, closes dialog 3, resets the track info, and fills the fields: title and
 * description come from the item, and artist, album and year from the tags, or blanks when the
 * tags are null. It then refreshes, marks the info as shown and opens dialog 2.
 */
package net.mivorio.dev546104.app954999;

final class Audio516339$17 implements TrackInfoCallback {

    Audio516339$17(Audio516339 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo tagInfo) {

        audio.removeDialog(3);

        Audio516339.resetTrackInfo(audio);

        audio.infoTitle = item.title;

        if (tagInfo != null) {
            audio.infoArtist = tagInfo.artist;

            audio.infoAlbum = tagInfo.album;

            audio.infoYear = tagInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }

        // The comment is always blank, whether or not tags were loaded.
        audio.infoComment = "";

        audio.infoDescription = item.description;

        Audio516339.refreshTrackInfoFields(audio);
        audio.trackInfoShown = true;
        Audio516339.refreshShowingState(audio);

        audio.showDialog(2);
    }

    final Audio516339 audio;
    final AudioItem item;
}
