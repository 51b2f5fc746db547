/*
 * Keeps a static, process-wide cache of IVR languages fetched from the IVRLanguage endpoint. The
 * device's current language is sent as the "current" parameter. Every outcome posts a Language[]
 * on the default EventBus: the cached array, the freshly parsed one, or the previous one after a
 * failure. Subscribers therefore always get an answer.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LanguagesIVR {

	// Static access only
	private LanguagesIVR() { }

	private final static String url = ConstsRest.V2_BASE_SERVICE.concat("IVRLanguage");
	/**
	 * Empty means not loaded yet. It is never null, because a null parse result is replaced with
	 * an empty array.
	 */
	private static Language[] langs = new Language[]{};

	public static void fetch(final Context context, boolean bForce) {
		
		// Without bForce, a non-empty cache answers at once and no request is made.
		if(!bForce && langs.length != 0){
			
			EventBus.getDefault().post(langs);
			return;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		// Locale.getLanguage() gives the ISO language code, for example "fr" on a French device.
		params.put("current", Locale.getDefault().getLanguage());

		RestClient.getInstance().executeGet(context, url, params, new RestCallback() {

			@Override
			public void onSuccess(Reader br) {

				Logger.d("Success");
				String jsonString = null;
				try {
					jsonString = Strings.getStringFromReader(br);
					Gson gson = new Gson();
					Language[] parsed = gson.fromJson(jsonString, Language[].class);
					langs = parsed != null ? parsed : new Language[]{};
					
					EventBus.getDefault().post(langs);
				}
				catch (Exception e) {
					// On a read or parse failure, the previous array stays cached and is reposted.
					Logger.w("Invalid Password policy " + jsonString);
					EventBus.getDefault().post(langs);
				}
			}

			@Override
			public void onError(Exception exception) {

				Logger.w("Unexpected error retrieving the user policy");
				
				// Network errors also repost the cached array, which may be empty.
				EventBus.getDefault().post(langs);
			}
		});
	}
	
	@SuppressWarnings("nls")
	public static class Language {
		public String code = null;
		public String label = null;
		public String labelCurrent = null;
	}
}
