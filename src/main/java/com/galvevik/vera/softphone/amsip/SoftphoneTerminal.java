package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.galvevik.vera.softphone.amsip.AmSipCall.AmSipSession;
import com.galvevik.vera.softphone.amsip.AmSipCall.sSessionEvent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The terminal is the list of its own calls.
 */
public class SoftphoneTerminal extends ArrayList<AmSipCall>  /*extend pour simplifier les boucle de recherche/parcour*/
{
	//*********************
	//** constantes*******
	//*********************
	public enum sCnxStatus 
	{
		eStatus_Start,
		eStatus_Run,
		eStatus_Stop
	};
	/*errorCode general report*/
    public enum sNoaNetError
	{
		eError_No,
		eError_Params,
		eError_ServerNotFound,
		eError_Refused,
		eError_Misc,
		eError_Internal,
		eError_LoginFail,
		eError_TimeOut,
		eError_End,
		eError_BufferFull
	};
	
	public interface ISoftphoneCallListener
	{
		public void DoOnCallEvent(SoftphoneTerminal pSoftphoneTerminal,
								  AmSipCall pCall,AmSipSession pSession,
								  sSessionEvent pEvent);

	}
	public enum sSystemProperties
	{
		eNil,
		eSpeakerMode,
		eScreenOnOff,
		eBluetoothStream
	}
	
	
	
	/**
	 * Static, so call IDs are unique across all terminals and start at 1.
	 */
	private static int fNextCallId;
	private sCnxStatus fConnexionStatus;
	private sNoaNetError fConnexionError;
	private ISoftphoneCallListener[] fCallListenerLst;
	private SoftphoneEngine fSoftphoneEngine;
	
	private String fUserIdentity;
	private String fServerAddress;
	private String fCommunity;
	private String fProxy;
	private int fProxyPort;
	private String fUserLogin,fPassword;
	
	private boolean fUserWantConnected;
	private boolean fMuted,fMuteBySIP;
	private int fRegisterID;
	private String fErrorStr;
	private int fErrorCode;
	private long fLastRegisterSucessReceived;
	private int fExpireInterval;
	private int fNbLoginFailed;
	private String fIPAddress;
	private static int gSoftphoneIDInc=0;
	private final int fSoftphoneID;
	private int fSecureMode;
	private boolean fSupportAdvancedCodecs;	//si a vrai (mode video) necessite code plus complexes a supporter

	protected final static int eSecureMode_SIP=0;						//sip en clair
	protected final static int eSecureMode_SIPTLS=0x0100;				//sip en tls
	protected final static int eSecureMode_SIPModeMask=0xff00;	//popour masquer les actions si tls ou non tls

	protected final static int eSecureMode_RTP=0;						//rtp en clair
	protected final static int eSecureMode_SRTP=0x0001;					//srtp
	protected final static int eSecureMode_RTPModeMask=0x000f;	//pour masquer les actions si srt ou non srtp

	protected final static int eSecureMode_St4K=0x0111;						//srtp + tls -> 4k en gros
	protected final static int eSecureMode_St4KModeMask=0x00f0;

	private boolean fIsStop,fCanReceiveCall;
	protected SoftphoneTerminal fNext;
	
	public SoftphoneTerminal(SoftphoneEngine pSoftphoneEngine)
	{
		//init parametres
		fConnexionStatus=sCnxStatus.eStatus_Stop;
		fConnexionError=sNoaNetError.eError_No;
		fCallListenerLst=null;
		fIPAddress="";

		fUserIdentity=fServerAddress=fCommunity=fProxy=fUserLogin=fPassword="";
		fProxyPort=0;
		fUserWantConnected=false;

		clearCnxParams();

		fMuted=fMuteBySIP=false;

		//liaison avec le thread sip
		fSoftphoneEngine=pSoftphoneEngine;
		// The engine must be registered as a listener before the first sendEvent, because
		// sendEvent reads fCallListenerLst.length and the array is null until the first add.
		addDoOnCallEvent(fSoftphoneEngine);

		fSupportAdvancedCodecs=false;
		// IDs come from a shared counter and start at 1.
		fSoftphoneID=++gSoftphoneIDInc;
		
		//Envoi evenement ajout session
		sendEvent(null,null, AmSipCall.sSessionEvent.eSession_Create);
	}

	public final void Free()
	{
		AmSipCall lCall[];
		
		// The calls are copied into an array first because AmSipCall.Free can remove the call from
		// this list through removeAmSipCall. Iterating the list directly would then fail partway
		// through.
		lCall=toArray(new AmSipCall[size()]);
		for(AmSipCall iCall:lCall)
			iCall.Free();
		sendEvent(null,null, AmSipCall.sSessionEvent.eSession_Destroy);		//Envoi evenement suppression session
		removeDoOnCallEvent(fSoftphoneEngine);
		stopCnx(true, false);
		fSoftphoneEngine=null;
		
	}
	/**
	 * Maps negative amsip return codes to connection errors. 0 leaves the error unchanged, and any
	 * other code becomes eError_Misc.
	 */
	private final void setErrorFromAmSip(int pError){
		switch(pError){
		case -4:
			setConnexionError(sNoaNetError.eError_BufferFull, 0, "no memory");
			break;
		case -10:
			setConnexionError(sNoaNetError.eError_Refused, 0, "no network");
			break;
		case -11:
			setConnexionError(sNoaNetError.eError_Refused, 0, "busy network port");
			break;
		case -12:
			setConnexionError(sNoaNetError.eError_ServerNotFound, 0, "unknown host");
			break;
		case 0:
			break;
		default:
			setConnexionError(sNoaNetError.eError_Misc, 0, "???");
			break;
		}
	}
	
	private void WaitDNSResolve(ExecutorService pRunnable){
		pRunnable.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!pRunnable.awaitTermination(300, TimeUnit.MILLISECONDS)) {
				pRunnable.shutdownNow(); // Cancel currently executing tasks
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pRunnable.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}
	
	private String getProxyHost(){
		String lHost=getProxyFullAdd().substring(getProxyFullAdd().indexOf(':')+1);
		if(lHost.indexOf(':')!=-1)
			lHost=lHost.substring(0,lHost.indexOf(':'));
		return lHost;
	}

	private final boolean startCnxReal(boolean pContinueIfError)//Demarre la connexion si parametres corrects
	{
		if(pContinueIfError)//reconnexion autorise
			fUserWantConnected=true;

		if(fUserWantConnected && getHasCnxParam())
		{
			// A login already under way is not started twice.
			if(fConnexionStatus==sCnxStatus.eStatus_Start)//apelle en aout ou en cours de login?
				return true;			
			else if(fRegisterID>0							//apelle en pas en cours et pas de telephone en cours?
			|| !fSoftphoneEngine.getCanConnect())			//ou interdit de faire communiquer les SIP?
			{
				if(isRegistered())//deja enregistre: renvoi l'etat connecte
				{
					sendEvent(null,null, AmSipCall.sSessionEvent.eSession_LogIn);
					try
					{
						// LogIn is sent now and again 10 ms later if still registered. A missing
						// Looper only skips the second send.
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								if(isRegistered())
									sendEvent(null,null, AmSipCall.sSessionEvent.eSession_LogIn);
							}
						}, 10);
					}
					catch (Exception e)
					{
					}
					return true;
				}
				return false;
			}
				
			setConnexionStatus(sCnxStatus.eStatus_Start);

			AmsipTask lAmSipTask;

			lAmSipTask=SoftphoneEngine.fAmSipTask;
			if(lAmSipTask!=null)
			{
				fRegisterID=0;
				
				/*Amsip offre un resolution DNS bloquant ala premier autilisation. il devient non bloquant apres. 
				 * Donc pour eviter un blocage on l'utilise en internal dans un future puis on le lance*/
				if(getProxyFullAdd()!=null)
				{
					// The gateway IP is cleared first so that a previous address is not reused
					// when this resolution fails or times out.
					lAmSipTask.amoptionsetipv4forgateway("");
					ExecutorService lRunnableExecutor=Executors.newSingleThreadExecutor();
					lRunnableExecutor.execute(
					new Runnable()
					{
						@Override
						public void run()
						{
							InetAddress lAddress;

							lAddress=null;						
							try
							{
								// Taking the text after the first ':' strips the "sip:" prefix
								// that setCnxSettings always adds, and the port suffix is removed.
								lAddress=InetAddress.getByName(getProxyHost());
							}
							catch(Exception e)
							{
								Log.w("SIP","Can't resolve HostName "+getProxyHost());
							}
							if(lAddress!=null && lAddress.getHostAddress().length()!=0)
							{
								Log.i("SIP","HostName :"+getProxyHost()+"="+lAddress.getHostAddress());
								/*On peut resoudre l'ip dans un thread et le set avec la methode ci dessous*/
								lAmSipTask.amoptionsetipv4forgateway(lAddress.getHostAddress());
							}
						}
					});
					// Registration goes on after at most 300 ms, whether or not the resolution has
					// finished.
					WaitDNSResolve(lRunnableExecutor);
				}


				// If the engine refuses this secure mode, fRegisterID stays 0 and the failure path
				// below runs.
				if(fSoftphoneEngine.canThisSecureMode(getSecureMode())){//autorise les mixes en securite uniquement si options speciales
					AmsipWakeLock.acquireOutgoingWakeLock(5000);		//reveil le mobile
					
					fRegisterID=lAmSipTask.amregisterstart(     
					getIdentity(),						//format field sip:userid, user's url
					"sip:"+getServer(),					//format identity, registrar, and expires (6000 is a default value)
					getProxyFullAdd()!=null?getProxyHost():"",
					getExpireInterval());				//, proxy (optional) value should not include port
				}
				else{
					setConnexionError(sNoaNetError.eError_Internal, 0, "Secure NetWork cannot mix with no Secure");
				}

                // A negative register ID is an amsip error code mapped by setErrorFromAmSip. Zero
                // stops without a specific error.
                fCanReceiveCall=(fRegisterID>0);
				if(fRegisterID<=0)//si failed
				{

					setErrorFromAmSip(fRegisterID);
					stopCnx(false,true);
				}
				return fCanReceiveCall;
				
			}
			return false;
		}
		else
		{
			// Without user or server parameters, fRegisterID is forced to -1 and the result is
			// false. An existing register (ID > 0) answers true.
			if(fRegisterID<=0)
			{
				fRegisterID=0;
				setConnexionError(sNoaNetError.eError_Params, 0, "");
				sendEvent(null,null, AmSipCall.sSessionEvent.eSession_LoginNot);
				fRegisterID=-1;
				return fRegisterID>0;
			}
			return true;
		}
	}

	private void doOnNoCall()
	{
		// When the last call goes and calls cannot be received, the status becomes Stop.
		if(!fCanReceiveCall)
			setConnexionStatus(sCnxStatus.eStatus_Stop);
	}
	
	private final void setConnexionErrorForce(sNoaNetError pStatus,int pErrorCode,String pErrorStr,boolean pForce)
	{
		// The first error is kept. A new one replaces it only when forced, which is also the only
		// way to go back to eError_No.
		if(fConnexionError==sNoaNetError.eError_No || pForce)
		{
			fConnexionError=pStatus;
			fErrorStr=pErrorStr;
			fErrorCode=pErrorCode;
		}

		// Any error while not stopped unregisters at once without freeing calls. A second stop 400
		// ms later also frees the calls. new Handler throws on a thread without a Looper, and then
		// only the immediate stop happens.
		if(fConnexionError!=sNoaNetError.eError_No && fConnexionStatus!=sCnxStatus.eStatus_Stop)
		{
			stopCnx(false,false);
			try
			{//on attend pour éviter que ca tourne en rond
				new Handler().postDelayed(new Runnable(){
					public void run() {
						stopCnx(false,true);
					}
				}, 400);
			}
			catch (Exception e) 
			{
			}
		}

		if(fConnexionError==sNoaNetError.eError_No)
		{
			fErrorStr="";
			fErrorCode=0;
		}
	}
	
	protected final boolean incLoginFail()
	{
		// This is true only for the first failure since the counter was last reset. The second
		// failure returns false.
		return (++fNbLoginFailed)<2;
	}
	
	protected final void registerSuccessReceived()
	{
		fIPAddress=SoftphoneEngine.fAmSipTask.amnetworkguessip(0);	/*a vmofdifier si besoin de multicompte*/
		fLastRegisterSucessReceived=SystemClock.elapsedRealtime();	//heure premier register recu apres etre enligne
	}
	
	//relance le register apres retablissement du reseau
	protected final void NetworkRetablish()
	{
		boolean machanged;

		// The IP is compared only when the engine reports the contact IP attached. A null IP
		// throws here and leaves machanged true, so the register is recreated.
		machanged=fSoftphoneEngine.getSIPContactIPAttachedSecure();
		SoftphoneEngine.fAmSipTask.amnetworkguessip(0);	/*a vmofdifier si besoin de multicompte*/
		if(machanged) try{
			machanged=!SoftphoneEngine.fAmSipTask.amnetworkguessip(0).equals(fIPAddress);	/*a vmofdifier si besoin de multicompte*/
		}catch(Exception e){/*parfois IP null*/}
		
		// With the same IP the existing register is refreshed. Otherwise it is removed and a new
		// register ID replaces it.
		if(!machanged)//si carte n'a pas change
		{
			SoftphoneEngine.fAmSipTask.amregisterrefresh( //on refais un refresh du register
					getRegisterID(),
					getExpireInterval());
		}																		//sinon
		else
		{
			SoftphoneEngine.fAmSipTask.amregisterremove( 		//on supprime le register
					fRegisterID);
			
			SoftphoneEngine.fAmSipTask.amoptionsetoptioninteger(1037,1);
		
			fRegisterID=SoftphoneEngine.fAmSipTask.amregisterstart(     	//on le recree
					getIdentity(),						//format field sip:userid, user's url
					"sip:"+getServer(),					//format identity, registrar, and expires (6000 is a default value)
					getProxyFullAdd()!=null?getProxyHost():"",
					getExpireInterval());				//, proxy (optional) value should not include port
		}
		//renvoi l'etat de mise en attente de chaque session
		for(AmSipCall iCall:this)
		{
			for(AmSipSession iSession:iCall.getSessionsRAW())
			{
				if(iSession.getHeld())
					SoftphoneEngine.fAmSipTask.amsessionhold(iSession.getDID(), "");
				else SoftphoneEngine.fAmSipTask.amsessionoffhold(iSession.getDID());
			}
		}
	}
	
	protected final void setConnexionError(sNoaNetError pStatus,int pErrorCode,String pErrorStr)
	{
		setConnexionErrorForce(pStatus, pErrorCode, pErrorStr,false);
	}

	protected final void setConnexionStatus(sCnxStatus pConnexionStatus)
	{
		sCnxStatus lOldstatus;

		if(pConnexionStatus==sCnxStatus.eStatus_Run)
			fNbLoginFailed=0;
		else fLastRegisterSucessReceived=0;	//si sur le point de se deconnecter reset date de lancement du register

		// A request for Start is ignored while in Run. Run resets the login failure count, and any
		// other value resets the register-success time, even when the status itself does not
		// change.
		if(pConnexionStatus!=fConnexionStatus && !(pConnexionStatus==sCnxStatus.eStatus_Start && fConnexionStatus==sCnxStatus.eStatus_Run))
		{
			lOldstatus=fConnexionStatus;
			fConnexionStatus=pConnexionStatus;

			switch(fConnexionStatus)
			{
				case eStatus_Run:
					sendEvent(null,null, AmSipCall.sSessionEvent.eSession_LogIn);
					break;
				case eStatus_Start:
					fIPAddress="";
					fIsStop=false;
					fNbLoginFailed=0;
					fCanReceiveCall=(fRegisterID>0);
					setConnexionErrorForce(sNoaNetError.eError_No, 0, "",true);
					sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Initiated);
					break;
				case eStatus_Stop:
					fIPAddress="";
					fIsStop=true;
					if(lOldstatus==sCnxStatus.eStatus_Start)
						sendEvent(null,null, AmSipCall.sSessionEvent.eSession_LoginNot);
					else
						sendEvent(null,null, AmSipCall.sSessionEvent.eSession_LogOut);

					//si on essair de se brancher mais qu'on est mal configure on a pas enregistre... on veut supprimer les appels si deconnexion voulu
					while(size()!=0)
						get(0).Free();
					fRegisterID=-1;
					fCanReceiveCall=false;
					break;
			}
		}
	}
	
	protected final int GenerateCallId()
	{
		return ++fNextCallId;
	}
		                                                                                                                                                                                  
	protected final void sendEvent(AmSipCall pCall, AmSipSession pSession, sSessionEvent pEvent)
	{
		for(int lListener=0;lListener<fCallListenerLst.length;lListener++)
		{
			if(fCallListenerLst[lListener]!=null)
			{
				fCallListenerLst[lListener].DoOnCallEvent(this,pCall,pSession,pEvent);
			}
		}
		doUpdateSystemFromCalls();
	}

	/*******************************************************
	 ***Gestion des parametres de connexions****************
	 *******************************************************/
	public final void setCnxSettings(
			String pUserLogin,String pPasswd,
			String pServerAddress,String pCommunity,
			String pProxy,int pProxyPort,
			int   pSecureMode,
			boolean pEnableVideo,
			int pExpirationTimer)
	{
		//securite
		if(pUserLogin==null)
			pUserLogin="";
		if(pPasswd==null)
			pPasswd="";
		
		// Video, or any bit in 0x00f0, enables advanced codecs. For example, eSecureMode_St4K
		// 0x0111 & 0x00f0 = 0x0010, which is non-zero.
		fSupportAdvancedCodecs=pEnableVideo || (pSecureMode & eSecureMode_St4KModeMask)!=0;
		
		// If the login or password differs from the active register, it is stopped first. The
		// settings below are stored only when fRegisterID is not positive after that.
		if(fRegisterID>0)
		{
			if(!pUserLogin.equals(getLogin()) || !pPasswd.equals(getPassword()))
			{
				stopCnx(false,false);
				setConnexionStatus(sCnxStatus.eStatus_Stop);
			}
		}
		if(fRegisterID<=0)
		{
			//si seul le proxy est renseigne il sert de serveur
			if((pProxy!=null && pProxy.length()!=0 && !pProxy.equals("null")) && (pServerAddress==null || pServerAddress.length()==0 || pServerAddress.equals("null")))
			{
				pServerAddress=pProxy;
				pProxy="";
			}
			
			fUserIdentity=pUserLogin.equals("null")?"":pUserLogin;
			fUserLogin=pUserLogin;
			fPassword=pPasswd;
			fServerAddress=(pServerAddress!=null)?pServerAddress:"";
			fCommunity=(pCommunity!=null)?pCommunity:"";
			fProxy=(pProxy!=null)?pProxy:"";
			fProxyPort=pProxyPort;
			
			fSecureMode=pSecureMode;
			setExpireInterval(pExpirationTimer);

			//remplit les params d'acces au proxy
			if(fProxy.length()==0 || pProxy.equals("null"))
			{
				fProxy="sip:"+pServerAddress;                   //remplit avec le serveur
			}
			else if(fProxy.indexOf(':')==-1)
			{
				fProxy="sip:"+fProxy;                           //ajoute protocol
			}
			if(fProxyPort!=0)
				fProxy+=":"+String.valueOf(pProxyPort);         //ajoute port si besoin
		}
	}

	//specifique un support vidéo. fait attention à la balance qualité/réactivité/chatouillement cpu
	//doit obligatoirement etre appellle avant la creation du register sinon ne pas oublier de refresh
	public final void setAdvanceCodecsEnable(boolean pBoolean)
	{
		fSupportAdvancedCodecs=pBoolean;
	}
	
	public boolean getAdvancedCodecsEnabled()
	{
		return fSupportAdvancedCodecs;
	}
	
	//Ajoute un listener
	public final void addDoOnCallEvent(ISoftphoneCallListener pListener)
	{
		int lListener,lFreePlace;
		ISoftphoneCallListener[] lNewListenerLst;
		
		lFreePlace=-1;
		
		//ajout pour si il est neuf
		if(fCallListenerLst!=null)
		{
			// The scan stops at an existing entry, so a duplicate is not stored twice. It
			// remembers the last free slot before that entry for reuse, and the array grows by one
			// only when none is free.
			for(lListener=0;lListener<fCallListenerLst.length && fCallListenerLst[lListener]!=pListener;lListener++)
			{
				if(fCallListenerLst[lListener]==null)
					lFreePlace=lListener;
			}
			
			if(lListener==fCallListenerLst.length)
			{
				if(lFreePlace!=-1)
				{
					fCallListenerLst[lFreePlace]=pListener;
				}
				else
				{
					lNewListenerLst=new ISoftphoneCallListener[fCallListenerLst.length+1];
					lNewListenerLst[lListener]=pListener;
					
					for(;lListener!=0;lListener--)
						lNewListenerLst[lListener-1]=fCallListenerLst[lListener-1];
					
					fCallListenerLst=lNewListenerLst;
				}
			}
		}
		else
		{
			fCallListenerLst=new ISoftphoneCallListener[1];
			fCallListenerLst[0]=pListener;
		}
		
		//renvoi de tout les etats de sessions.. et creation des instances de calls pour ce listener
		for(AmSipCall iCall:this)
		{
			if(iCall!=null)
			{
				pListener.DoOnCallEvent(this, iCall, null, sSessionEvent.eSession_Create);
				for(AmSipSession iSession:iCall.getSessions()){
					if(iSession!=null)
					{
						pListener.DoOnCallEvent(this, iCall, iSession, iSession.getSessionEvent());
						pListener.DoOnCallEvent(this, iCall, iSession, iSession.getSessionVideoEvent());
					}
				}
			}
		}
	}

	//supprime un listener
	public final void removeDoOnCallEvent(ISoftphoneCallListener pListener)
	{
		int lListener;
		for(lListener=0;lListener<fCallListenerLst.length && fCallListenerLst[lListener]!=pListener;lListener++);
		if(lListener<fCallListenerLst.length)
		{
			// Removing a listener only nulls its slot. The array keeps its length, and
			// addDoOnCallEvent reuses the slot.
			fCallListenerLst[lListener]=null;
		}
	}

	//obtient l'identifiant du telphone
	public final int getID()
	{
		return fSoftphoneID;
	}
	
	//obtient l'identifiant du register
	public final int getRegisterID()
	{
		return fRegisterID;
	}

	// Obtient le statut de connexion
	public final sCnxStatus getConnexionStatus()
	{
		return fConnexionStatus;
	}

	//obtient un status de call - session identifie par did ou cid
	public final AmSipSession getSession(int pDID,int pSID,int pCID, boolean pGetActions,String pLogWho)
	{
		AmSipCall lCall;

		lCall=getCallByCID(pCID);
		if(lCall!=null)
			return lCall.getSessionByDID(pDID,pSID, pCID,pGetActions,pLogWho); //pas de fusion de sessions
		else
			return null;
	}

	//Accesseurs  et mutateurs sur les parmaetres
	public final boolean getHasCnxParam()
	{
		return	fServerAddress!=null && fServerAddress.length()>0 &&
				fUserIdentity!=null && fUserIdentity.length()>0;
	}
	public final void clearCnxParams()
	{
		fRegisterID=-1;
		fCommunity=fServerAddress=fProxy="";
		fProxyPort=0;
		fUserLogin=fPassword="";
		fUserIdentity="";
	}
	public final String getIdentity()
	{
		// The identity is built as user.community@server. For example, user "100", community "c1"
		// and server "host" give "<sip:100.c1@host>".
		return  "<sip:"+fUserIdentity+"."+fCommunity+"@"+fServerAddress+">";
	}
	public final String getUserIdendity()
	{
		return  fUserIdentity;
	}

	public final String getLogin()
	{
		return fUserLogin;
	}
	public final String getPassword()
	{
		return fPassword;
	}
	public final String getServer()
	{
		return fServerAddress;
	}
	public final String getCommunity()
	{
		return fCommunity;
	}
	public final String getProxyFullAdd()
	{
		return fProxy;
	}
	public final int getProxyPort()
	{
		return fProxyPort;
	}
	public final void setExpireInterval(int pValue)
	{
		int lExpireInterval;

		// Zero or a negative value keeps the previous interval, and the result is capped at 120.
		// For example, 3600 gives 120, and -5 with a previous value of 90 keeps 90. A still-zero
		// interval becomes 120.
		lExpireInterval=(pValue>0)?pValue:fExpireInterval;//evite l'initialisation a zero du register -> 0 seconde !
		fExpireInterval=lExpireInterval;
		if(fExpireInterval>120 || fExpireInterval==0)
			fExpireInterval=120;
	}
	public final int getExpireInterval()
	{
		return fExpireInterval;
	}

	public final boolean getMuteModeIsSIPMode()
	{
		return fMuteBySIP;
	}

	public final void setMuteModeAsSIPMode(boolean pMuteModeIsSIP)
	{
		boolean lMute;

		if(fMuteBySIP!=pMuteModeIsSIP)
		{
			lMute=fMuted;
			// The mute is flipped to the opposite value first so that restoring it under the new
			// mode makes a real change.
			setMute(!lMute);//pour forcer le mute effectif
			fMuteBySIP=pMuteModeIsSIP;
			setMute(lMute);
		}
	}

	public final boolean isRegistered()
	{
		return fRegisterID>0 && RegisterExpireInS()>0;
	}
	
	public final int RegisterExpireInS()
	{
		int lExpireInS;
		
		// This is seconds left on the register. For example, with an interval of 120 and a success
		// 30 s ago, it gives 90. Once the success time has been reset to 0, the difference is the
		// time since boot, which makes the result 0 once boot is more than the interval ago.
		lExpireInS=getExpireInterval()-(int)((SystemClock.elapsedRealtime()-fLastRegisterSucessReceived)/(1000));
		return (lExpireInS<0)?0:lExpireInS;
	}
	
	//utilitaires instances classes
	public final String BuildDestAdd(String pDest)
	{
		return "<sip:"+pDest+"@"+fServerAddress+">";
	}

	protected final AmSipCall newAmSipCall(int pSessionID, int pDID, int pCID, boolean pIsOutboundSession, boolean pDoMuteOutSession,
			String  pUserDisplayName, String  pExtraActionNameSuffixe)
	{
		return new AmSipCall(this,pSessionID, pDID, pCID,pIsOutboundSession,pDoMuteOutSession,pUserDisplayName,pExtraActionNameSuffixe);
	}

	protected final void removeAmSipCall(AmSipCall pCall)
	{
		remove(pCall);
		if(size()==0)
		{
			doOnNoCall();
		}
	}

	/*Prend le numero d'identifiant de session . peut etre EXCEPTEIONNEL revoie null si la session n'existe pas*/
	protected final AmSipCall findCallByCallID(int pCALLID)
	{
		AmSipCall lResult;
		int lIndex;
		
		lResult=null;
		// The search runs from the newest call. When nothing matches, the last call read is
		// discarded and the result is null.
		for(lIndex=size()-1,lResult=null;lIndex!=-1 && ((lResult=get(lIndex)).getCallId()!=pCALLID);lIndex--);

		if(lIndex==-1)
			lResult=null;
		
		return lResult;
	}
	
	/*Prend le numero d'identifiant de session . peut etre EXCEPTEIONNEL revoie null si la session n'existe pas*/
	protected final AmSipSession findSessionByDID(int pDID)
	{
		AmSipSession lResult;
		int lIndex;
		
		for(lIndex=size()-1,lResult=null;lIndex!=-1 && (lResult=get(lIndex).getSessionByDID(pDID))==null;lIndex--);
		
		return lResult;
	}

	/*Prend le numero d'identifiant de session . peut etre exceptionnel revoie null si la session n'existe pas*/
	protected final AmSipSession findSessionByCID(int pCID)
	{
		AmSipSession lResult;
		int lIndex;
		
		for(lIndex=size()-1,lResult=null;lIndex!=-1 && (lResult=get(lIndex).getSessionByCID(pCID))==null;lIndex--);
		
		return lResult;
	}	

	/* Prend le numero d'identifiant de session . peut etre EXCEPTEIONNEL revoie null si la session n'existe pas */
	protected final AmSipCall getCallByCID(int pCID)
	{
		AmSipCall lResult;
		int lIndex;
		
		// Only the CID is matched. The DID and SID are passed as -1.
		for(lIndex=size()-1,lResult=null;lIndex!=-1 && get(lIndex).getSessionByDID(-1,-1,pCID,false,"")==null;lIndex--);  //pas de fusion de sessions
		if(lIndex!=-1)
			lResult=get(lIndex);
		
		return lResult;
	}

	/* Prend l'ID de la session active (seulement pour le mode simple tampon de 1)*/
	public final int getCurrentActiveCallId()
	{
		AmSipCall lCall;

		lCall=getActiveCall();
		return (lCall!=null)?lCall.getCallId():0;
	}

	/* Prend l'ID de la session en entree*/
	public final int getInRingingCallId()
	{
		AmSipCall lCall;

		lCall=getInRingingCall();
		return (lCall!=null)?lCall.getCallId():0;
	}

	public final AmsipTask getAmSipTask()
	{
		return SoftphoneEngine.fAmSipTask;
	}

	/* Prend l'instance de la session active*/
	protected final AmSipCall getActiveCall()
	{
		AmSipCall lResult;
		int lIndex;

		// This is the newest call that is neither held nor waiting for an answer.
		for(lIndex=size()-1,lResult=null;lIndex!=-1 &&(get(lIndex).getHold() || get(lIndex).getWaitAnswer());lIndex--);
		if(lIndex!=-1)
			lResult=get(lIndex);

		return lResult;
	}

	/* Prend l'instance de la session en entree*/
	protected final AmSipCall getInRingingCall()
	{
		AmSipCall lResult;
		int lIndex;

		// This is the newest call still waiting for an answer.
		for(lIndex=size()-1,lResult=null;lIndex!=-1 && !get(lIndex).getWaitAnswer();lIndex--);
		if(lIndex!=-1)
			lResult=get(lIndex);

		return lResult;
	}

	public final int getNbValidCall()
	{
		int lResult;

		lResult=0;
		for(AmSipCall iCall:this)
		{
			for(AmSipSession iSession:iCall.getSessionsRAW())
			{
				if(iSession.isValid())
					lResult++;
			}
		}
		return lResult;
	}

	/*Donne le nombre d'appels actifs (appel en cours (pas en appel entrant qui attend ou sortant qui atten))*/
	public final int getNbActiveCalls()
	{
		int lResult;

		lResult=0;
		for(AmSipCall iCall:this)
		{
			for(AmSipSession iSession:iCall.getSessionsRAW())
			{
				// Only valid sessions that are active, held or muted are counted.
				if((iSession!=null && iSession.isValid()
					&& (iSession.getSessionEvent()==sSessionEvent.eSession_Active || iSession.getSessionEvent()==sSessionEvent.eSession_Held || iSession.getSessionEvent()==sSessionEvent.eSession_Mute))
					)
						lResult++;
			}
		}
		return lResult;
	}

	/*Indique si au moins une session n'est pas detruite*/
	public final boolean hasActiveCall()
	{
		boolean lResult;

		lResult=false;
		for(AmSipCall iCall:this)
		{
			for(AmSipSession iSession:iCall.getSessionsRAW())
			{
				lResult|=iSession.getSessionEvent()!=sSessionEvent.eSession_Destroy;
			}
		}
		return lResult;
	}

	public final boolean hasCallInCom()
	{
		boolean lResult;

		lResult=false;
		for(AmSipCall iCall:this)
		{
			for(AmSipSession iSession:iCall.getSessionsRAW())
			{
				// This is true if any session is past ringing and creation but not destroyed.
				lResult|=iSession.getSessionEvent()!=sSessionEvent.eSession_Destroy && iSession.getSessionEvent()!=sSessionEvent.eSession_Ringing && iSession.getSessionEvent()!=sSessionEvent.eSession_Create;
			}
		}
		return lResult;
	}

	/*Donne savoir si c'est possible de recevoir un appel efin de savoir si il faut envoyer un NA au lieu d'une reception*/
	public final boolean canReceiveCall()
	{
		return fCanReceiveCall;
	}

	/* autorise une action si deja register, ou si pas encore de register mais parametres de connexion presents */
	public final boolean canMakeAction()
	{
		// && binds before ||. This is true when registered, or when not able to receive calls but
		// the user and server parameters are set.
		return	fRegisterID>0 ||
			   !fCanReceiveCall &&
				getHasCnxParam();
	}
	public final boolean startCnx(boolean pReconnect)
	{
		return startCnxReal(pReconnect);
	}

	public final void stopCnx(boolean pReset,boolean pStopCall)
	{
		int lRegID;
		boolean lSuccess,lForceStop;

		lForceStop=false;
		
		//remet a zero la volonte de deconnexion
		if(pReset)
			fUserWantConnected=false;

		//termine les appels
		if(pStopCall)
		{
			while(size()!=0)
				get(0).Free();
		}
		else for(AmSipCall iCall:this)
			iCall.drop();

		//deconnexion
		if(fRegisterID>0 && (pReset || !pStopCall) && (SoftphoneEngine.fAmSipTask!=null))
		{
			lRegID=(int)fRegisterID;
			lSuccess=(0==SoftphoneEngine.fAmSipTask.amregisterstop(lRegID));
			if(!lSuccess)
			{
				fRegisterID=0;
				lForceStop=true;
			}
		}
		else
			lForceStop=true;

		//si pas pu stopper on force a zero
		//pas de connexion au depart? plus possible de faire un call
		if(lForceStop||!fCanReceiveCall||pStopCall || fIsStop)
			setConnexionStatus(sCnxStatus.eStatus_Stop);
		
		// Because fIsStop is now true, the next stopCnx always reaches the Stop status.
		fIsStop=true;
	}

	public final boolean getConnected()
	{
		return fConnexionStatus==sCnxStatus.eStatus_Run;
	}

	public final sNoaNetError getConnexionError()
	{
		return fConnexionError;
	}
	
	public final boolean isSecureSIPTLS()
	{
		return (getSecureMode()&eSecureMode_SIPTLS)!=0;
	}
	
	public final boolean isSecureSRTP()
	{
		return (getSecureMode() & eSecureMode_SRTP)!=0;
	}

	public final boolean isSecureTLSSRTP()
	{
		return (getSecureMode() & (eSecureMode_SIPTLS | eSecureMode_SRTP))==(eSecureMode_SIPTLS | eSecureMode_SRTP);
	}

	public final int getSecureMode()
	{
		// TLS is dropped when the proxy port is 5060, but the RTP bits are kept. For example,
		// 0x0101 becomes (0x0101 & 0x000f) | 0 = 0x0001.
		if((fSecureMode & eSecureMode_SIPTLS)!=0 && fProxyPort==5060)//port 5060: sip en clair meme si tls demande
			return (fSecureMode & eSecureMode_RTPModeMask)|eSecureMode_SIP;
		return fSecureMode;
	}

	public final String getLastErrorStr(boolean pWithCode)
	{
		String lResult;
		
		lResult="";
		if(pWithCode)
		{
			if(fErrorCode!=0)
			{
				lResult=String.valueOf(fErrorCode);
				if(fErrorStr!=null && fErrorStr.length()!=0)
					lResult+=" "+fErrorStr;
			}
		}
		else 
		{
			if(fErrorStr!=null)
				lResult=fErrorStr;
		}
		return lResult;		
	}
	
	public final int getLastErrorCode()
	{
		return fErrorCode;
	}


	/*******************************************************
	 ******Gestion des appels******************************
	 *******************************************************/
	//emet un appel et resoud le SID
	public final int placeCall(String pTarget)
	{
		int lSID;
		String lTarget;
		AmSipCall lCall;
		AmsipTask lAmsip;

		lSID=0;
		lAmsip=SoftphoneEngine.fAmSipTask;

		if(canMakeAction())
		{
			/*si pas enregistre mais pas en echec d'enregistrement*/
			if(!isRegistered() && fCanReceiveCall)
			{
				/*relance le register*/
				stopCnx(false,true);
				startCnx(false);
			}
			else
			{
				// A target without ':' is wrapped as <sip:target@server>.
				if(pTarget!=null && pTarget.indexOf(':')==-1)
				{
					lTarget=BuildDestAdd(pTarget);
				}
				else
					lTarget=pTarget;
	
				// Without a register, the call is placed directly with the status set to Start. It
				// goes back to Stop when no call ID is obtained.
				if(fRegisterID<=0)
				{
					setConnexionStatus(sCnxStatus.eStatus_Start);
	
					if(fSoftphoneEngine.canThisSecureMode(getSecureMode())){
						lCall=newAmSipCall(lAmsip.amsessionstart(getIdentity(), lTarget, "sip:"+getServer(),"<"+getProxyFullAdd()+";lr>"),
								0, 0, true, true,pTarget,"");//cree la premier stance de l'eception
						if(lCall!=null && lCall.getSessions()!=null)//success
							lSID=lCall.getCallId();
					}
					else{
						setConnexionError(sNoaNetError.eError_Internal, 0, "Secure NetWork cannot mix with no Secure");
					}

					/*Si echec*/
					if(lSID==0)
					{
						setConnexionStatus(sCnxStatus.eStatus_Stop);
					}
				}
				else
				{
					lCall=newAmSipCall(lAmsip.amsessionstart(getIdentity(), lTarget, "sip:"+getServer(),"<"+getProxyFullAdd()+";lr>"),
							0, 0, true, true,pTarget,"");//cree la premier stance de l'eception
					if(lCall!=null && lCall.getSessions()!=null)//success
						lSID=lCall.getCallId();
				}
			}
		}

		return lSID;
	}

	/*lance un appel en sipconforcing*/
	public final boolean addCall(String pTarget, int pCallIDToMergeWith)
	{
		String lTarget;
		AmSipCall lActiveCall;
		AmsipTask lAmsip;
		boolean lSuccess;

		lAmsip=SoftphoneEngine.fAmSipTask;
		lSuccess=false;

		if(canMakeAction())
		{
			if(pCallIDToMergeWith==-1)
			{
				lActiveCall=getActiveCall();
				pCallIDToMergeWith=(lActiveCall!=null)?lActiveCall.getCallId():0;
			}

			// A merge ID of 0 means there is no call to merge with, so nothing is started.
			if(pCallIDToMergeWith!=0)//si il est à zero c'est qu'il ne peut pas mixer callnto faire
			{
				lTarget=BuildDestAdd(pTarget);
				newAmSipCall(lAmsip.amsessionstart(getIdentity(), lTarget, "sip:"+getServer(),"<"+getProxyFullAdd()+";lr>"),
						0, 0, true, false,pTarget,"").NeedMergeWith(pCallIDToMergeWith);
				lSuccess=true;
			}
		}
		return lSuccess;
	}	
	/*On accepte un appel entrant, ou tous ceux en attente de reponse si -1*/
	public final void answer(int pCallID)
	{
		if(pCallID!=-1)
		{
			AmSipCall lCall=findCallByCallID(pCallID);
			if(lCall!=null)
				lCall.answer();
		}
		else for(AmSipCall iCall:this)
		{
			if(iCall.getWaitAnswer())
				iCall.answer();
		}
	}

	public final void dropCall(int pCallID)
	{
		if(pCallID!=-1)
		{
			AmSipCall lCall=findCallByCallID(pCallID);
			if(lCall!=null)
				lCall.drop();
		}
		else for(AmSipCall iCall:this)
		{
			iCall.drop();
		}
	}

	public final void muteCall(int pCallID,boolean pMute)
	{
		if(pCallID==-1)
		{
			for(AmSipCall iCall:this)
			{
				iCall.mute(pMute);
			}
		}
		else
		{
			AmSipCall lCall=findCallByCallID(pCallID);
			if(lCall!=null)
			{
				lCall.mute(pMute);
			}
		}
	}

	/**
	 * @param pCallID	: id de l'appel
	 * @param pHold	: etat a imposer
	 **/
	public final void holdCall(int pCallID,boolean pHold)
	{
		if(pCallID==-1)
		{
			for(int i=0;i<size();i++)
			{
				get(i).hold(pHold);
			}
		}
		else
		{
			AmSipCall lCall=findCallByCallID(pCallID);
			if(lCall!=null)
			{
				lCall.hold(pHold);
			}
		}
	}
	
	/**Mute tout ce que tu entend sur le parametrage du mode mute actuel (par defaut applicatif)
	 * @param pMute
	 */
	public final void setMute(boolean pMute)
	{
		fMuted=pMute;
		for(int i=0;i<size();i++)
			get(i).mute(fMuted);
	}

	public final boolean getMute()
	{
		return fMuted;
	}

	public final void sendDTMF(int pCallID,String pDTMF,boolean pPlay)
	{
		AmSipCall lCall;

		lCall=findCallByCallID(pCallID);
		if(lCall!=null)
			lCall.sendDTMFs(pDTMF,pPlay);
	}

	/**************************************************FONCTION avancees********************************************************************************************/
    public final void mergeCall(int pCallID,int pWithCallID)
    {
    	AmSipCall lCall,lFriendCall;

    	lCall=findCallByCallID(pCallID);
    	if(lCall!=null)
    	{
    		if(pWithCallID<=0)
    			lFriendCall=getActiveCall();
    		else lFriendCall=findCallByCallID(pWithCallID);

    		if(lFriendCall!=null)
    		{
    			lCall.mergeWithCall(lFriendCall.getCallId());

    			// The merged call is freed right after the merge request.
    			lCall.Free();//supprime l'appel
    		}
    	}
    }

    //envoi un REFER (tente de transferer un appel) . ne termine PAS l'appel .
    public final void redirectCall(int pCallID,String pTarget)
    {
    	AmSipCall lCall;

    	if(pTarget!=null && pTarget.length()!=0)
    	{
	    	lCall=findCallByCallID(pCallID);
	    	if(lCall!=null)
	    	{
	    		// Only the first session is used. It is made inactive before the REFER, and the
	    		// call is not ended.
	    		SoftphoneEngine.fAmSipTask.amsessioninactive(lCall.getSessions()[0].getDID());         //rend la session inactive

	    		SoftphoneEngine.fAmSipTask.amsessionrefer(lCall.getSessions()[0].getDID(),
	    				                                  BuildDestAdd(pTarget),
	    		                                          getIdentity());
	        }
	    }
	}
    public final void transfertCall(int pCallID,int pTransDID)
    {
    	AmSipCall lCall;

    	lCall=findCallByCallID(pCallID);
    	 if(lCall!=null)
    		 lCall.transfertCallTo(findCallByCallID(pTransDID));
    }

    private void doUpdateSystemFromCalls()
    {
    }
}
