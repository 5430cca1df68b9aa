/*
 * Relays the result of a metadata lookup for one AudioItem back to its owner, which the
 * constructor binds along with that item.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532837MetadataCallback implements MetadataTask2.DialogCallback {

    final Audio532837 owner;
    final AudioItem item;

    Audio532837MetadataCallback(final Audio532837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo2 np) {
        this.owner.showTrackInfo(this.item, np);
    }

    @Override
    public final void onError(final String url, final int error) {
        // Only codes -3 and -1 store the URL in lastFailedUrl; any other code leaves the previous
        // value in place.
        if (error == -3 || error == -1) {
            this.owner.lastFailedUrl = url;
        }
    }


}
