/*
 * Loads the forwarding-rule list over REST, parses it with Gson, computes display labels, sorts
 * them, caches the result in a static instance and posts it as a sticky EventBus event. On failure
 * it clears the cache and posts a sticky empty object with failedFetch set. An AvailableServices
 * fetch is started first and is not waited for.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class ForwardingRules {

	/**
	 * The last successful result; null before any success and after any failed fetch.
	 */
	private static ForwardingRules instance = null;
	private static final String url = ConstsRest.V2_BASE_CONFIG.concat("Forwarding");

	int count;
	public ForwardingRule results[];
	public boolean failedFetch = false;

	/**
	 * ForwardingRule.enable uses this to repost the list, or to refetch when it is null.
	 */
	static ForwardingRules getCurrent() { return instance; }

	public static void fetch(Context context) {

		//Ask for available services before call of forwarding rules.
		AvailableServices.fetch(context,false);

		RestClient.getInstance().executeGet(context, url, null, new RestCallback() {

			@Override
			public void onSuccess(Reader reader) {
				Logger.d("Success");
				Gson gson = new Gson();
				ForwardingRules data = gson.fromJson(reader, ForwardingRules.class);
				if (data == null) data = new ForwardingRules();
				if (data.results == null) data.results = new ForwardingRule[0];
				// Labels must be computed before sorting because compareTo uses displayLabel.
				// A missing rule list in the response is treated as no rules.
				for (ForwardingRule rule : data.results) {
					ForwardingRuleConverter.computeDisplayLabel(rule);
				}
				// Sorting uses ForwardingRule.compareTo, so the labels computed above decide the
				// order.
				Arrays.sort(data.results);
				instance = data;
				EventBus.getDefault().postSticky(data);
			}

			@Override
			public void onError(Exception e) {
				Logger.d("Error");
				ForwardingRules fwdError = new ForwardingRules();
				fwdError.failedFetch = true;
				instance = null;
				EventBus.getDefault().postSticky(fwdError);

			}
		});



	}

}
