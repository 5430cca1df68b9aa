package com.belletix.laguwajibnasionalindonesia;

/**
 * The {@link MetadataTask2.DialogCallback} that receives the metadata requested for an
 * {@link AudioItem}, or an error message and code, on behalf of the
 * {@link Audio532631} audio player.
 */
final class Audio532631MetadataCallback implements MetadataTask2.DialogCallback {
    
    /**
     * Both fields are set once, for the single request this callback serves.
     */
    final Audio532631 audio;
    final AudioItem item;

    /**
     * @param audio the instance of the current {@link Audio532631} audio player.
     * @param item the current {@link AudioItem} that we get metadata for.
     */
    Audio532631MetadataCallback(final Audio532631 audio, final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    /**
     * Implements {@link MetadataTask2.DialogCallback#onMetadata}; hands the received metadata
     * for the item to the audio player.
     * 
     * @param metadata the received metadata.
     */
    @Override
    public final void onMetadata(final TrackInfo2 metadata) {

        audio.showTrackInfo(item, metadata);
    }

    /**
    * Implements {@link MetadataTask2.DialogCallback#onError}. The error message is kept
    * for the error codes -3 and -1; other codes are ignored.
    * 
    * @param errorMessage the error message associated with the error code.
    * @param errorCode the error code.
    */
    @Override
    public final void onError(final String errorMessage, final int errorCode) {

        // Only codes -3 and -1 store the message. Any other code leaves lastBadHtml unchanged
        // and shows nothing.
        switch (errorCode) {
        case -3:
            audio.lastBadHtml =  errorMessage;
            break;
        case -1:
            audio.lastBadHtml =  errorMessage;
            break;
        default:
        }
    }

} // end Audio532631MetadataCallback
