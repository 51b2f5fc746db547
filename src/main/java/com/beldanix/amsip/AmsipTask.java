/*
 * Loads one variant of the native SIP/media library when the class is first initialised, picking
 * it from the CPU family and feature bits that CheckCpu reports, and sets global_failure if any
 * load fails. A single instance, reached through getAmsipTask, runs a background thread between
 * start and stop. That thread waits on the native event queue and turns each event into an Android
 * Message for the Handler given to start. Events travel as long handles from ameventwait, which
 * the ameventget* accessors and other natives then read. Every other member is a native entry
 * point into the loaded library.
 */
package com.beldanix.amsip;

import android.os.Handler;
import android.os.Message;

public class AmsipTask {

	/**
	 * Created by start and cleared by stop once join returns or times out.
	 */
	private Thread taskThread;
	/**
	 * True from start until the worker's run() finishes amsipLoop. The field is volatile so that
	 * stop's spin loop sees the worker thread's write.
	 */
	public volatile boolean thread_started = false;
	/**
	 * Loop condition for amsipLoop, and the guard that makes a second start a no-op while a loop
	 * is live.
	 */
	public volatile boolean running = false;

	/**
	 * Set to 1 by any failure in the static block, including a CheckCpu failure followed by a
	 * generic library that did load. No shown code resets it to 0.
	 */
	public static int global_failure = 0;

	static {

		// If CheckCpu fails, family stays -1 and features 0, so control falls to the final else
		// and tries the generic library.
		int family = -1;
		int features = 0;

		// CheckCpu needs its own native code, so this is where a missing library first shows up.
		// UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch clause.
		try {
			CheckCpu cpu_check = new CheckCpu();
			family = cpu_check.getcpufamily();
			features = cpu_check.getcpufeatures();
		} catch (UnsatisfiedLinkError ule) {
			AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
			ule.printStackTrace();
			global_failure = 1;
		} catch (Exception ex) {
			AmsipLog.e("AmsipTask", "problem loading checkcpu.so?");
			ex.printStackTrace();
			global_failure = 1;
		}

		// For family 1 the feature bits choose among three library names. The bits are also logged
		// first under the names shown in the log text.
		if (family == 1) {

			AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-v7a-* or v5): " + features);
			if ((features & 1) == 1) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
			}
			if ((features & 2) == 2) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
			}
			if ((features & 4) == 4) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
			}

			try {
				// Bit 4 only counts when bit 1 is set. For example, features 5 (1|4) loads
				// v7a-neon, features 3 (1|2) loads v7a, and features 4 loads v5 because bit 1 is
				// clear.
				if ((features & 1) == 1) {
					/* now, we have 2 vbyantisip library: v7a and v7a-neon */
					if ((features & 4) == 4) {
						System.loadLibrary("vbyantisip-v7a-neon");
					} else {
						System.loadLibrary("vbyantisip-v7a");
					}
				} else {
					System.loadLibrary("vbyantisip-v5");
				}
			} catch (UnsatisfiedLinkError ule) {
				AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				ule.printStackTrace();
				global_failure = 1;
			} catch (Exception ex) {
				AmsipLog.e("AmsipTask", "problem loading arm vbyantisip?");
				ex.printStackTrace();
				global_failure = 1;
			}

		} else if (family == 2) {

			// For family 2 the feature bits are logged only, and a single library is loaded
			// whatever they are.
			AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-x86): " + features);
			if ((features & 1) == 1) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
			}
			if ((features & 2) == 2) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
			}
			if ((features & 4) == 4) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");
			}

			try {
				System.loadLibrary("vbyantisip-x86");
			} catch (UnsatisfiedLinkError ule) {
				AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				ule.printStackTrace();
				global_failure = 1;
			} catch (Exception ex) {
				AmsipLog.e("AmsipTask", "problem loading x86 vbyantisip?");
				ex.printStackTrace();
				global_failure = 1;
			}

		} else if (family == 4) {

			// For family 4 one library is loaded whatever the bits are. The bits are logged under
			// the same names as in the family 1 branch.
			AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-v8a-neon): " + features);
			if ((features & 1) == 1) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
			}
			if ((features & 2) == 2) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
			}
			if ((features & 4) == 4) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
			}

			try {
				System.loadLibrary("vbyantisip-v8a-neon");
			} catch (UnsatisfiedLinkError ule) {
				AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				ule.printStackTrace();
				global_failure = 1;
			} catch (Exception ex) {
				AmsipLog.e("AmsipTask", "problem loading v8a vbyantisip?");
				ex.printStackTrace();
				global_failure = 1;
			}

		} else if (family == 5) {

			// For family 5 the bits are logged with the same names as in family 2, and one library
			// is loaded.
			AmsipLog.i("AmsipTask", "CPU feature (vbyantisip-x64): " + features);
			if ((features & 1) == 1) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
			}
			if ((features & 2) == 2) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
			}
			if ((features & 4) == 4) {
				AmsipLog.i("AmsipTask", "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");
			}

			try {
				System.loadLibrary("vbyantisip-x64");
			} catch (UnsatisfiedLinkError ule) {
				AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				ule.printStackTrace();
				global_failure = 1;
			} catch (Exception ex) {
				AmsipLog.e("AmsipTask", "problem loading x64 vbyantisip?");
				ex.printStackTrace();
				global_failure = 1;
			}

		} else {

			/* unknown CPU family: load the generic library */
			try {
				// Reached for family -1 after a CheckCpu failure, or for any family value not
				// tested above.
				System.loadLibrary("vbyantisip");
			} catch (UnsatisfiedLinkError ule) {
				AmsipLog.e("AmsipTask", "native library is missing // re-install the application...");
				ule.printStackTrace();
				global_failure = 1;
			} catch (Exception ex) {
				AmsipLog.e("AmsipTask", "problem loading arm vbyantisip?");
				ex.printStackTrace();
				global_failure = 1;
			}

		}
	}

	/**
	 * Set only by the private constructor, so the first getAmsipTask call fixes the instance.
	 */
	private static AmsipTask mAmsipTask;
	/**
	 * Static, and replaced on each start. amsipLoop calls sendMessage on it without a null check,
	 * so start must receive a non-null Handler.
	 */
	private static Handler mainActivityEventHandler;

	/* EXOSIP_BASE */
	public static final int EXOSIP_REGISTRATION_SUCCESS = 0;
	/**
	 * Codes run from 0 to 45, and amsipLoop puts the ameventgettype result into Message.what, so
	 * handlers switch on these values. The value -1 never appears here and marks the loop's
	 * heartbeat message.
	 */
	public static final int EXOSIP_REGISTRATION_FAILURE = 1;

	/* EXOSIP_CALL */
	public static final int EXOSIP_CALL_INVITE = 2;
	public static final int EXOSIP_CALL_REINVITE = 3;
	public static final int EXOSIP_CALL_NOANSWER = 4;
	public static final int EXOSIP_CALL_PROCEEDING = 5;
	public static final int EXOSIP_CALL_RINGING = 6;
	public static final int EXOSIP_CALL_ANSWERED = 7;
	public static final int EXOSIP_CALL_REDIRECTED = 8;
	public static final int EXOSIP_CALL_REQUESTFAILURE = 9;
	public static final int EXOSIP_CALL_SERVERFAILURE = 10;
	public static final int EXOSIP_CALL_GLOBALFAILURE = 11;
	public static final int EXOSIP_CALL_ACK = 12;
	public static final int EXOSIP_CALL_CANCELLED = 13;

	public static final int EXOSIP_CALL_MESSAGE_NEW = 14;
	public static final int EXOSIP_CALL_MESSAGE_PROCEEDING = 15;
	public static final int EXOSIP_CALL_MESSAGE_ANSWERED = 16;
	public static final int EXOSIP_CALL_MESSAGE_REDIRECTED = 17;
	public static final int EXOSIP_CALL_MESSAGE_REQUESTFAILURE = 18;
	public static final int EXOSIP_CALL_MESSAGE_SERVERFAILURE = 19;
	public static final int EXOSIP_CALL_MESSAGE_GLOBALFAILURE = 20;

	public static final int EXOSIP_CALL_CLOSED = 21;
	public static final int EXOSIP_CALL_RELEASED = 22;

	/* EXOSIP_MESSAGE */
	public static final int EXOSIP_MESSAGE_NEW = 23;
	public static final int EXOSIP_MESSAGE_PROCEEDING = 24;
	public static final int EXOSIP_MESSAGE_ANSWERED = 25;
	public static final int EXOSIP_MESSAGE_REDIRECTED = 26;
	public static final int EXOSIP_MESSAGE_REQUESTFAILURE = 27;
	public static final int EXOSIP_MESSAGE_SERVERFAILURE = 28;
	public static final int EXOSIP_MESSAGE_GLOBALFAILURE = 29;

	/* EXOSIP_SUBSCRIPTION (outgoing subscription) */
	public static final int EXOSIP_SUBSCRIPTION_NOANSWER = 30;
	public static final int EXOSIP_SUBSCRIPTION_PROCEEDING = 31;
	public static final int EXOSIP_SUBSCRIPTION_ANSWERED = 32;
	public static final int EXOSIP_SUBSCRIPTION_REDIRECTED = 33;
	public static final int EXOSIP_SUBSCRIPTION_REQUESTFAILURE = 34;
	public static final int EXOSIP_SUBSCRIPTION_SERVERFAILURE = 35;
	public static final int EXOSIP_SUBSCRIPTION_GLOBALFAILURE = 36;
	public static final int EXOSIP_SUBSCRIPTION_NOTIFY = 37;

	/* EXOSIP_IN_SUBSCRIPTION */
	public static final int EXOSIP_IN_SUBSCRIPTION_NEW = 38;

	/* EXOSIP_NOTIFICATION */
	public static final int EXOSIP_NOTIFICATION_NOANSWER = 39;
	public static final int EXOSIP_NOTIFICATION_PROCEEDING = 40;
	public static final int EXOSIP_NOTIFICATION_ANSWERED = 41;
	public static final int EXOSIP_NOTIFICATION_REDIRECTED = 42;
	public static final int EXOSIP_NOTIFICATION_REQUESTFAILURE = 43;
	public static final int EXOSIP_NOTIFICATION_SERVERFAILURE = 44;
	public static final int EXOSIP_NOTIFICATION_GLOBALFAILURE = 45;

	/**
	 * Returns the stored instance, or constructs one. The constructor stores itself, so later
	 * calls return that same object.
	 */
	public static AmsipTask getAmsipTask() {
		if( mAmsipTask!=null )
			return mAmsipTask;
		return new AmsipTask();
	}
	
	/**
	 * Private so that instances come only from getAmsipTask.
	 */
	private AmsipTask() {
		mAmsipTask = this;
	}
	
	/**
	 * Returns at once if no worker is running. Otherwise it blocks until the worker has finished
	 * its current wait and left the loop.
	 */
	public void stop() {
		if( !thread_started ) return;
		
		// The loop tests running only between iterations, so the worker exits after its current
		// ameventwait returns, within about 200 ms.
		running = false;
		
		if( taskThread != null ) {
			try {
				// Waits at most 1000 ms. If the worker has not finished by then, the spin loop
				// below keeps waiting on thread_started.
				taskThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			taskThread = null;
		}
		
		// thread_started turns false only after amsipLoop returns inside run(), so this loop ends
		// only once the worker is finished. Thread.sleep(0, 1000) asks for a 1000-nanosecond pause
		// on each pass.
		while(thread_started) {
			try {
				Thread.sleep(0, 1000);
			} catch (InterruptedException e) {
				AmsipLog.e("AmsipTask", "InterruptedException occured // exception", e);
			}
		}
	}

	/**
	 * Does nothing while running is true. Both flags are set before the thread starts, so a stop
	 * called right after start still sees thread_started and waits.
	 */
	public void start( Handler h ){
		if(running)
			return;
		running = true;
		thread_started = true;
		mainActivityEventHandler = h;
		taskThread = new Thread() {
			@Override
			public void run() {
				amsipLoop();
				// Cleared after amsipLoop returns, which releases the spin loop in stop.
				thread_started = false;
			}
		};
		taskThread.start();
	}
	
	/**
	 * Runs on the worker thread and posts to the handler's thread, so handlers never block the
	 * native wait.
	 */
	private void amsipLoop() {
		long event = 0;
		int nb = 0;
		Message msg;
		AmsipLog.i(this.getClass().getSimpleName(), "background task - start");
		
		while(running){
			// nb counts iterations, whether or not they saw an event. On each tenth one the loop
			// sends a heartbeat with what, arg1 and arg2 set to -1 and no obj. When no events
			// arrive, every wait lasts the full 200 ms, so a heartbeat goes out about every 2 s.
			nb++;
			if( nb%10 == 0 ) {
				msg = Message.obtain();
				msg.what = -1;
				msg.arg1 = -1;
				msg.arg2 = -1;
				mainActivityEventHandler.sendMessage(msg);
				nb = 0;
			}
			
			// Waits up to 0 s plus 200 ms. A return of 0 means no event arrived, and the loop goes
			// back to test running.
			event = ameventwait(0, 200);
			if(event == 0) {
				continue;
			}

			// Type, call id and dialog id are read here into the Message. The handle itself is
			// boxed as a Long in obj, so a handler can read further fields or pass it to
			// ameventrelease. This loop never releases it.
			int evt_id = ameventgettype(event);
			msg = Message.obtain();
			msg.what = evt_id;
			msg.arg1 = ameventgetcid(event);
			msg.arg2 = ameventgetdid(event);
			msg.obj = event;
			mainActivityEventHandler.sendMessage(msg);
		}
		AmsipLog.i(this.getClass().getSimpleName(), "background task - end");
	}

	/**
	 * These natives bind to whichever library the static block loaded. If none loaded, any call
	 * throws UnsatisfiedLinkError.
	 */
	public native void registeraudio();
	public native int setvideodisplaygl(Object videoWindow);
	public native int setvideodisplay(Object videoWindow);
	public native int registermsh264mediaencoder(int verbose);
	public native int registermsh264mediadecoder(int verbose);

	/* sipstack */
	public native int aminit( int port );
	public native int amreset( int port );
	public native int amquit();

	public native String amoptionenumlookup(String arg1, String arg2, String arg3);
	

	public native int amoptionsettlscertificate( String filename_c, String filename_r, String filename_k, String password);
	
	public native int amoptionloadplugins(String plugins);

	public native int amoptionsetinitialaudioport( int rtp_base_xxx_port);

	public native int amoptionenablesessiontimers( int value); // boolean
	public native int amoptionenablekeepalive( int value); // boolean
	public native int amoptionenablerport( int value); // boolean

	public native String amoptiongetversion();
	
	public native int amoptionsetuseragent( String data_xxx_value );
	
	public native int amoptionenableoptionnalencryption( int value); // boolean
	
	public native int amoptionsetrate( int data_xxx_value );

	public native int amoptionsettextdscp( int dscp );
	public native int amoptionsetaudiodscp( int dscp );
	public native int amoptionsetvideodscp( int dscp );
	public native int amoptionsetdscpvalue( int dscp );
	public native int amoptionsetudpftpdscp( int dscp );

	public native int amoptionsetaudioprofile( String profile );
	public native int amoptionsettextprofile( String profile );
	public native int amoptionsetvideoprofile( String profile );
	public native int amoptionsetudpftpprofile( String profile );
	
	public native int amoptionsetjittermode( int jitter_min );
	public native int amoptionvideosetjittermode( int jitter_min );
	
	public native int amnetworkmasquerade( String ipaddress, int port);
	public native int amnetworkstart( String firewallip, int port);
	
	public native int amoptionsetpasswordforusername( String realm, String username, String pwd, String ha1b64);
	public native int amoptionsetpassword( String realm, String username, String pwd);
	
	public native int amoptionsetsupportedextensions( String data );
	
	public native int amoptionsetacceptedtypes( String data );
	
	public native int amoptionsetallowedmethods( String data );

	/* amoption... */
	public native int amoptionsetoptioninteger( int i, int data_xxx_value );
	public native int amoptionsetoptionstring( int i, String data_xxx_value );

	public native int amoptionsetaudiooptioninteger( int i, int data_xxx_value );
	public native int amoptionsetaudiooptionstring( int i, String data_xxx_value );
	public native int amoptionsetvideooptioninteger( int i, int data_xxx_value );
	public native int amoptionsetvideooptionstring( int i, String data_xxx_value );
	public native int amoptionsetdataeventsoptioninteger( int i, int data_xxx_value );
	public native int amoptionsetdataeventsoptionstring( int i, String data_xxx_value );
	public native int amoptionsetscreensharingoptioninteger( int i, int data_xxx_value );
	public native int amoptionsetscreensharingoptionstring( int i, String data_xxx_value );

	
	public native int amoptionadddnscache( String host, String ip );
	public native int amoptionsetdnscapabilities( int use_srv );

	public native int amoptionenableautomasqueradecontact( int value); // boolean
	public native int amoptionenableturnserver( String host, int port);
	public native int amoptionenablestunserver( String host, int port);

	public native int amoptionenablertprewrite( int rx_flag, int tx_flag );
	public native int amoptionenablefilter( String filterlist );
	public native int amoptionenablesymmetricrtp( int value); // boolean
	public native int amoptionenablehalfduplex( int value, int mute_sndcard, int verfified_sip_response );
	public native int amoptionenableagc( int value, int target, int limit_gain); // boolean
	public native int amoptionenableechocanceller( int value, int tail_length, int delay );	
	public native int amoptionenablewebrtcapm( int value, int target, int limit_gain, int enable, int ns_level, int aec_level, int agc_level, int cng, int delay_agnostic, int extended_filter, int extra_option );	
	public native int amoptionsetecholimitation( int method, float gain_mic, float gain_spk, float gain_direct, int sent_silence );
	public native int amoptiondisablefilter( String filterlist );

	public native int amoptionselectinsoundcard( int sndcard_device_no );
	public native int amoptionselectoutsoundcard( int sndcard_device_no );
	public native int amoptionsetmuteinsoundcard( int micro, int emisphone );
	public native int amoptionsetmuteoutsoundcard( int micro, int emisphone, int mute_or_not );
	public native int amoptionsetvolumeinsoundcard( int value, int micro);
	public native int amoptiongetvolumeinsoundcard( int micro );
	public native int amoptionsetvolumeoutsoundcard( int value, int micro, int emisphone);
	public native int amoptiongetvolumeoutsoundcard( int micro, int emisphone );
	public native int amoptionsetvolumegain( float in_gain, float out_gain );
	
	public native int amoptionsetipv4forgateway(String ip);

	
	public native int amexecuteuri(String argv0, String argv1, String argv2, String argv3, String argv4);

	/* sipport */
	public native long ameventget();
	/**
	 * The call amsipLoop uses, with sec set to 0 and msec to 200. Its long result is the handle
	 * that the accessors below take.
	 */
	public native long ameventwait( int sec, int msec );
	public native void ameventrelease( long evt );
	/**
	 * Each accessor takes a handle that came from ameventwait or ameventget, such as the Long a
	 * handler finds in Message.obj.
	 */
	public native int ameventgettype( long evt );
	public native int ameventgetcid( long evt );
	public native int ameventgetdid( long evt );
	public native int ameventgetsid( long evt );
	public native int ameventgetnid( long evt );
	public native int ameventgetrid( long evt );
	public native int ameventgetstatuscode( long evt );
	public native int ameventgettid( long evt );
	public native String ameventgetreason( long evt );
	public native String ameventgetmethod( long evt );
	
	public native String ameventgetresponsetoparam( long evt , String param);
	public native String ameventgetresponsefromparam( long evt , String param);
	public native String ameventgetrequesttoparam( long evt , String param);
	public native String ameventgetrequestfromparam( long evt , String param);
	
	public native String ameventgetresponseheader( long evt , String param, int instance);
	public native String ameventgetrequestheader( long evt , String param, int instance);
	public native byte[] ameventgetrequestbody( long evt , int num_content);
	public native String ameventgetrequestusername( long evt );
	public native String ameventgetrequesturi( long evt );

	public native String amnetworkguessip( int family);

	public native String amnetworkgetnatinfo( String stun_server, int port );
	
	public native int amcodecattrmodify( int pt, int disable);
	public native int amcodecinfomodify( int pt, int payload, String jcname, int rate, int channel, int bitrate);
	public native int amvideocodecattrmodify( int pt, int disable);
	public native int amvideocodecinfomodify( int pt, int payload, String jcname, int rate, int channel, int bitrate);

	/* client */
	public native int ammessagesend( String route, String from, String to, String subject, String content_type);
	public native int ammessagegetresponsevideortpdirection( long evt );
	public native int ammessagegetrequestvideortpdirection( long evt );
	public native int ammessagegetrequestaudiortpdirection( long evt );
	public native int ammessageanswer( int tid, int code );
	public native String ammessageaddheadertouri( String uri, String header, String value);
	public native String amurigetdisplayname( String uri_with_params);
	public native String amurigetusername( String uri_with_params);
	public native String amurigetdomain( String uri_with_params);
	public native int amurigetport( String uri_with_params);

	/* presence */
	public native int ampublishsend(String route, String from, String to, String stamp, String media, String content_type, String content_subtype, String data);
	
	/* subscribe */
	public native int amsubscriptionstart(String uri, String from, String to, String subscription_extension, String accept_type, String accept_subtype, int expires);
	public native int amsubscriptionrefresh(int did, String accept_type, String accept_subtype, int expires);
	public native int amsubscriptionremove(int did);
	
	/* register */
	public native int amregisterstart( String from, String proxy, String contact, int expires);
	public native int amregisterstartwithparameters( String from, String proxy, String contact, int expires, String password, String auth_username, String ha1b64);
	public native int amregisterrefresh( int did, int expires);
	public native int amregisterstop( int did);
	public native int amregisterremove( int did);
	public native int amregistersendstar( String from, String proxy, String contact);

	/* call */
	public native int amsessionstart( String from, String to, String route, String subject);
	public native int amsessionstartwithvideo( String from, String to, String route, String subject);
	public native int amsessionaddvideo(int cid);
	public native int amsessionrejectvideo(int cid, int statusCode);
	public native int amsessionstop(int cid, int statusCode, int reason);
	public native int amsessionstopvideo(int cid);
	public native int amsessionanswer(int cid, int statusCode, int listen_port, int transport_type);
	public native int amsessionadaptvideobitrate(int cid, int rate);
	public native int amsessionanswerrequest(int cid, int statusCode, int listen_port);
	public native int amsessionrefer( int cid, String referto, String to);
	public native int amsessionredirect( int cid, int statusCode, int contact_number, String contacts);

	public native float amsessiongetaudioremotepacketloss( int cid );
	public native float amsessiongetvideoremotepacketloss( int cid );
	public native AmsipRtpStats amsessiongetaudiostats(int cid);
	public native AmsipRtpStats amsessiongetvideostats(int cid);
	
	public native String amsessiongetreferto(int cid);  // get the "Refer-To" from the "REFER"
	public native int amsessionfindbyreplaces(long evt);

	public native int amsessionhold(int cid, String wav_fileurl); /* hold */
	public native int amsessionoffhold(int cid); /* no hold */
	public native int amsessioninactive(int cid); /* inactive */

	public native int amsessionrecord(int cid, String filename);
	public native int amsessionmute(int cid); /* mute: local user */
	public native int amsessionunmute(int cid); /* unmute: local user */
	public native int amsessionmuterecv(int cid, int unmute);
	public native int amsessionsendrtpdtmf(int cid, String list);
	public native int amsessionsendinbanddtmf(int cid, String list);
	public native int amsessionsenddtmfwithduration(int cid, String list, int duration);
	public native int amsessionrefresh(int cid);
	public native int amsessionrefreshwithnewsdpid(int cid);
	public native int amsessionsendnotify(int did, String event, String subscription_state, String body, int minute);
}
