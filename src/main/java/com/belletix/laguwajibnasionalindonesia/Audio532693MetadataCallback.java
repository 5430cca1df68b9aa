/*
 * Forwards one item's stream metadata to Audio532693.showTrackInfo, and keeps the error text in
 * lastBadHtml only for codes -3 and -1.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532693MetadataCallback implements MetadataTask2.DialogCallback
{
	final Audio532693 owner;
	final AudioItem item;
	
	Audio532693MetadataCallback(Audio532693 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

@Override
public final void onMetadata(TrackInfo2 metadata)
{
	owner.showTrackInfo(item, metadata);
}

@Override
public final void onError(String adr, int err)
{
	if (err == -3 || err == -1)
		owner.lastBadHtml = adr;
}
}
