/*
 * Loads the server's password policy once and caches it in a static instance. It publishes the
 * policy as a sticky EventBus event. checkPolicy checks a candidate password against it and
 * returns a list of string resource IDs, one per failed rule. An empty list means no rule failed.
 * The sequence and uniqueness helpers work on a password string alone and are not called from
 * checkPolicy.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("boxing")
public class PasswordPolicy {
	
	/**
	 * Private, so instances come only from Gson parsing. Gson uses this no-arg constructor, so the
	 * field defaults below apply to keys missing from the JSON.
	 */
	private PasswordPolicy() {}
	
	
	@SuppressWarnings("nls")
	private final static String url = ConstsRest.V2_BASE_SERVICE.concat("PasswordPolicy/1");
	
	/**
	 * Null until the first successful fetch; getCurrent returns null until then.
	 */
	private static PasswordPolicy instance = null;
	
	private boolean active = false;
	private int minLength = 1;
	private String forceUpperCase = "NoConstraint";
	private String forceLowerCase = "NoConstraint";
	private boolean complexity = false;
	private String forceDigit = "NoConstraint";
	private String forceSpecialChar = "NoConstraint";
	
	public static void fetch(Context context, boolean bForce) {
		// Cached unless forced; a fetch that is still in flight is not detected, so repeated calls
		// can each send a request.
		if (instance != null && !bForce) return;
		
		RestClient.getInstance().executeGet(context, url, null, new RestCallback() {
			
			@Override
			public void onSuccess(Reader br) {
				Logger.d("Success"); //$NON-NLS-1$
				String jsonString = null;
				try {
					jsonString = Strings.getStringFromReader(br);
					Gson gson = new Gson();
					instance = gson.fromJson(jsonString, PasswordPolicy.class);
					EventBus.getDefault().postSticky(instance);
				}
				catch (Exception e) {
					// A read or parse failure leaves the previous instance in place and posts
					// nothing.
					Logger.w("Invalid Password policy " + jsonString); //$NON-NLS-1$
				}
			}
			
			@Override
			public void onError(Exception exception) {
				Logger.w("Unexpected error retrieving the user policy"); //$NON-NLS-1$
			}
		});
	}
	
	public static PasswordPolicy getCurrent() {
		return instance;
	}
	
	public int getMinLength() {
		return minLength;
	}
	
	
	
	/**
	 * Each failed rule appends its resource ID in order. Example: "abc" with an active policy of
	 * minLength 8 contains non-digits, which adds digits_only, then 8 > 3 adds tooshort, giving
	 * both IDs.
	 */
	public List<Integer> checkPolicy(String password) {
		List<Integer> res = new ArrayList<Integer>();
		
		if (TextUtils.isEmpty(password)) res.add(R.string.settings_account_pwd_error_empty); //$NON-NLS-1$
		if (!TextUtils.isDigitsOnly(password)) res.add(R.string.settings_account_pwd_error_digits_only); //$NON-NLS-1$
		
		// With the policy inactive, only the empty and digits checks above apply.
		if (!active) return res;
		
		if (minLength > password.length()) res.add(R.string.settings_account_pwd_error_tooshort); //$NON-NLS-1$
		
		// The 128-character cap depends only on active, not on any fetched limit.
		if (password.length() > 128) res.add(R.string.settings_account_pwd_error_toolong); //$NON-NLS-1$
		
		return res;
	}
	
	@SuppressWarnings("unused")
	private static final String AT_LEAST_ONE = "AtLeastOne";
	
	@SuppressWarnings("nls")
	private static final String SEQ_DIGIT = "0123456789";
	@SuppressWarnings("nls")
	private static final String SEQ_DIGIT_REVERSED  = new StringBuilder("0123456789").reverse().toString();
	@SuppressWarnings("nls")
	private static final String SEQ_ALPH  = "abcdefghijklmnopqrstuvwxyz";
	@SuppressWarnings("nls")
	private static final String SEQ_ALPHA_REVERSED = new StringBuilder("abcdefghijklmnopqrstuvwxyz").reverse().toString();
	@SuppressWarnings("nls")
	private static final String SEQ_QW  = "qwertyuiopasdfghjklzxcvbnm";
	@SuppressWarnings("nls")
	private static final String SEQ_QW_REVERSED = new StringBuilder("qwertyuiopasdfghjklzxcvbnm").reverse().toString();
	@SuppressWarnings("nls")
	private static final String SEQ_AZ  = "azertyuiopqsdfghjklmwxcbn";
	@SuppressWarnings("nls")
	private static final String SEQ_AZ_REVERSED = new StringBuilder("azertyuiopqsdfghjklmwxcbn").reverse().toString();
	
	/**
	 * The window must end before the string's last character. Example: "a123bc" at pos 1 gives
	 * posEnd 4, which is under 5, so it tests "123" and returns true.
	 */
	private boolean checkSeqOf3(String s, int pos) {
		int posEnd = pos + 3;
		if (posEnd >= s.length() - 1) posEnd = -1;
		
		if (posEnd == -1) {
			return false;
		}
		
		String str = s.substring(pos, posEnd);
		if (!(SEQ_DIGIT.contains(str) || SEQ_DIGIT_REVERSED.contains(str))) {
			return false;
		}
		
		return true;
	}
	
	@SuppressWarnings("unused")
	private boolean checkSequence(String password) {
		char[] chars = password.toCharArray();
		
		for (int i=0; i<chars.length; i++) {
			if (checkSeqOf3(password, i)) return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("unused")
	private boolean checkUnicity(String password) {
		char[] chars = password.toCharArray();
		
		String usedChars = ""; //$NON-NLS-1$
		for (char ch : chars) {
			if (usedChars.indexOf(ch) > -1) return false;
			usedChars += ch;
		}
		
		return true;
	}
}
