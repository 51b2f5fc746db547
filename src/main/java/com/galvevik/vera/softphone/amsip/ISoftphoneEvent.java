/*
 * Callback contract for receiving a Softphone.SoftphoneEvent through a single method.
 */
package com.galvevik.vera.softphone.amsip;

public interface ISoftphoneEvent {
	public void doOnSoftphoneEvent(Softphone.SoftphoneEvent eventSoftphone);
}
