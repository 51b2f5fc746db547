/*
 * Models one call-forwarding rule from the Forwarding REST resource, plus a nested editable copy
 * (WorkingForwardingRule) that Gson serializes straight into request bodies.
 * createWorkingFowardingRule turns server fields into display fields: specificCaller is split into
 * included and excluded numbers, and the two presence group keys are expanded into their member
 * states. getJSONUpdate and getJSONCreation reverse both conversions and null the display fields,
 * which Gson by default leaves out of the JSON. create, update and delete send POST, PUT or DELETE
 * through RestClient and reload the list with ForwardingRules.fetch on success. enable only reacts
 * in its error path.
 */
package com.galvevik.vera.core.models;

import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ForwardingRule  implements Serializable, Comparable<ForwardingRule> {

	/**
	 * Same path ForwardingRules uses for listing; create posts here, and enable appends
	 * forwardingID.
	 */
	private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("Forwarding");

    /**
     * Every non-transient field, private ones included, becomes a JSON key, so renaming a field
     * changes the request body.
     */
    public static class WorkingForwardingRule {
        public boolean activated = false;
        public String label = "";
        public String filter = "";
        public String forwardType = "";
        public int noAnswerForwardingDelay;
        //JSON not to be serialize. Only used for displayable logic.
        public String fromASpecificCaller;
        /**
         * Comma-separated excluded numbers, shown without their ^ prefix; set to null before
         * serializing.
         */
        public String excludedNumbers;
        public String destination;
        /**
         * Server form that joins both lists, with each excluded entry prefixed by ^. It is rebuilt
         * from the display fields before each request.
         */
        private String specificCaller;
        /**
         * Only filled in by getJSONCreation; it stays null and is left out of update bodies.
         */
        public String contactId = null;

        public String filterOnCallCategory;
        public ArrayList<String> presenceStateFilter = new ArrayList<>();
        public String[] filtersOnTargetNumber = null;
        /**
         * The display fields start as "" because formatDisplayableToSpecificCaller calls length()
         * and split() on them without null checks.
         */
        public WorkingForwardingRule() {
            super();
            this.excludedNumbers = "";
            this.destination = "ENT_RCPT";
            this.filter = "A";
            this.forwardType = "AL";
            this.noAnswerForwardingDelay = 15000;
            this.label = "";
            this.fromASpecificCaller = "";
        }

        /**
         * Replaces the list. The professional key expands to six states, the personal key to
         * three, and anything else is copied as is; a null input gives an empty list. Example:
         * ["$personalActivity", X] becomes [holidays, sick, away, X].
         */
        private void formatPresenceStateToDisplayable(List<String> states) {
            presenceStateFilter = new ArrayList<>();
            if (states == null)
                return;

            for (String state : states) {
                if(PRESENCE_PROFESSIONAL.equals(state)) {
                    presenceStateFilter.add(PRESENCE_AVAILABLE);
                    presenceStateFilter.add(PRESENCE_WORKING);
                    presenceStateFilter.add(PRESENCE_LUNCH);
                    presenceStateFilter.add(PRESENCE_COURSE_TRAINING);
                    presenceStateFilter.add(PRESENCE_CUSTOMER_MEETING);
                    presenceStateFilter.add(PRESENCE_TRAVELLING);
                } else if (PRESENCE_PERSONAL.equals(state)) {
                    presenceStateFilter.add(PRESENCE_HOLIDAYS);
                    presenceStateFilter.add(PRESENCE_SICK);
                    presenceStateFilter.add(PRESENCE_AWAY);
                } else {
                    presenceStateFilter.add(state);
                }

            }
        }

        /**
         * Collapses complete groups back to their group key, professional first and then personal.
         * States outside both groups are dropped, because the switch has no default. Example: all
         * six professional states plus holidays and sick gives [$professionalActivity, holidays,
         * sick].
         */
        private void formatDisplayableToPresenceState() {
            ArrayList<String> allProfessional = new ArrayList<>();
            ArrayList<String> allPersonal = new ArrayList<>();
            ArrayList<String> aggregatedList = new ArrayList<>();
            for (String state : presenceStateFilter) {
                switch (state) {
                    case PRESENCE_AVAILABLE:
                    case PRESENCE_WORKING:
                    case PRESENCE_LUNCH:
                    case PRESENCE_COURSE_TRAINING:
                    case PRESENCE_CUSTOMER_MEETING:
                    case PRESENCE_TRAVELLING:
                        allProfessional.add(state);
                        break;
                    case PRESENCE_HOLIDAYS:
                    case PRESENCE_SICK:
                    case PRESENCE_AWAY:
                        allPersonal.add(state);
                        break;
                }
            }
            // Six and three are the sizes of the two groups expanded in
            // formatPresenceStateToDisplayable.
            if(allProfessional.size()==6) {
                aggregatedList.add(PRESENCE_PROFESSIONAL);
            }else {
                aggregatedList.addAll(allProfessional);
            }

            if(allPersonal.size()==3) {
                aggregatedList.add(PRESENCE_PERSONAL);
            }else {
                aggregatedList.addAll(allPersonal);
            }
            presenceStateFilter = aggregatedList;

        }





        /**
         * Entries are split on commas and trimmed. Those starting with ^ go to excludedNumbers
         * with every ^ removed, the others to fromASpecificCaller. Example: "123, ^456,789" gives
         * included "123,789" and excluded "456". Null or empty input leaves both display fields at
         * their current values.
         */
        private void formatSpecificCallerToDiplayable(String specificCaller) {
            this.specificCaller = specificCaller == null ? "" : specificCaller;
            if(this.specificCaller.isEmpty())
                return;
            StringBuilder included= new StringBuilder();
            StringBuilder excluded= new StringBuilder();

            String[] entries = specificCaller.split(",");
            for(String entry : entries) {
                if (entry.trim().startsWith("^")) {
                    excluded.append(entry.trim().replace("^","")).append(",");
                } else {
                    included.append(entry.trim()).append(",");
                }
            }
            this.excludedNumbers =  excluded.length()>0 ?  excluded.substring(0,excluded.length()-1) : "";
            this.fromASpecificCaller =  included.length()>0 ?  included.substring(0,included.length()-1) : "";
        }

        /**
         * Needs both display fields to be non-null. Example: included "123" and excluded "456,
         * 789" give "123,^456,^789".
         */
        private void formatDisplayableToSpecificCaller() {

            StringBuilder entries = new StringBuilder();

            entries.append(fromASpecificCaller);
            // A separator is added only when both parts are non-empty; the excluded loop leaves a
            // trailing comma, which is trimmed below.
            if (fromASpecificCaller.length() > 0 && excludedNumbers.length() > 0)
                entries.append(",");

            String[] excludeNumberArray = excludedNumbers.split(",");

            for (String exclude : excludeNumberArray) {
                if (exclude.trim().length() > 0) {
                    entries.append("^").append(exclude.trim()).append(",");
                }
            }
            this.specificCaller = entries.toString();

            //Remove last comma
            if (! this.specificCaller.isEmpty() && this.specificCaller.endsWith(","))
                this.specificCaller = this.specificCaller.substring(0, this.specificCaller.length() - 1);

        }

        /**
         * Both conversions must run before the display fields are set to null, because they read
         * those fields. The call changes this object: the presence list is replaced by its
         * collapsed form.
         */
        String getJSONUpdate() {
            formatDisplayableToSpecificCaller();
            formatDisplayableToPresenceState();
            fromASpecificCaller = null;
            excludedNumbers = null;
            //JSON not to be serialize. Only used for displayable logic.

            Gson gson = new Gson();
            String checkJson = gson.toJson(this, WorkingForwardingRule.class);
            Logger.i("FWD rule json " + checkJson);

            return checkJson;
        }



        /**
         * Like getJSONUpdate, but it also sets contactId from the current user. Three special
         * destinations force forwardType: "~CallBackOnBusy" and "~CallQueuingService" give "OB",
         * "~CallBackOnNoAnswer" gives "NA". Any other destination keeps the chosen type.
         */
        String getJSONCreation() {
            formatDisplayableToSpecificCaller();
            formatDisplayableToPresenceState();
            fromASpecificCaller = null;
            excludedNumbers = null;

            // contactId stays null, and is left out of the body, when no user profile is loaded.
            contactId=UserProfile.getCurrent() != null ? "IUser-"+ UserProfile.getCurrent().userId : null;

            if ("~CallBackOnBusy".equals(destination)){
                forwardType = "OB";
            } else if ("~CallBackOnNoAnswer".equals(destination)) {
                forwardType = "NA";
            } else if ("~CallQueuingService".equals(destination)) {
                forwardType = "OB";
            }

            Gson gson = new Gson();
            String checkJson = gson.toJson(this, WorkingForwardingRule.class);
            Logger.i("FWD rule json " + checkJson);

            return checkJson;
        }

        /**
         * Used by the debug log lines in create and update.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append("label " + label);
            sb.append(" filter "+ filter);
            sb.append(" forwardTye"+ forwardType);
            sb.append(" noAnswerForwardingDelay "+ noAnswerForwardingDelay);
            sb.append(" specificCaller "+ specificCaller);
            sb.append(" presenceStateFilter "+ presenceStateFilter);
            sb.append(" destination "+ destination);
            sb.append("filtersOnTargetNumber [");
            for (int i = 0; filtersOnTargetNumber != null && i < filtersOnTargetNumber.length; i++)
                sb.append(filtersOnTargetNumber[i]).append(" ");
            sb.append("]");

            return sb.toString();
        }
    }
	/**
	 * Presence keys are hierarchical paths; each group key below is a prefix of its member states.
	 */
	public static final String PRESENCE_AVAILABLE = "$professionalActivity$atDesk$available";
	public static final String PRESENCE_WORKING = "$professionalActivity$atDesk$working";
	public static final String PRESENCE_LUNCH = "$professionalActivity$notAtDesk$lunch";
	public static final String PRESENCE_COURSE_TRAINING = "$professionalActivity$notAtDesk$meeting$courseTraining";
	public static final String PRESENCE_CUSTOMER_MEETING = "$professionalActivity$notAtDesk$meeting$customerMeeting";
	public static final String PRESENCE_TRAVELLING = "$professionalActivity$notAtDesk$travelling";

	public static final String PRESENCE_HOLIDAYS = "$personalActivity$holidays";
	public static final String PRESENCE_SICK= "$personalActivity$sick";
	public static final String PRESENCE_AWAY= "$personalActivity$away";

	static final String PRESENCE_PERSONAL = "$personalActivity";
	static final String PRESENCE_PROFESSIONAL = "$professionalActivity";

	/**
	 * %1$b prints the boolean as true or false, giving for example {"activated": true }.
	 */
	private static final String TEMPLATE_ENABLE = "{\"activated\": %1$b }";
	public Matching[] matchings;

	public String displayLabel = null;
	public String restUri;

	/**
	 * Changes no local state; the list shown to the user changes only through the refetch on
	 * success.
	 */
	public static void create(WorkingForwardingRule rule) {
		Logger.d("Create fwd"+ rule);
		String createRule = rule.getJSONCreation();
		RestClient.getInstance().executePost(App.getAppContext(), URL, null, createRule, new RestCallback() {
			@Override
			public void onSuccess(Reader reader) {
				super.onSuccess(reader);
				ForwardingRules.fetch(App.getAppContext());
			}

			@Override
			public void onError(Exception e) {
				super.onError(e);
				Logger.w("Error creation fwd rule" + e.getMessage());
			}
		});
	}



	/**
	 * On success it only logs and leaves activated untouched. On error it sets activated to the
	 * opposite of the request and reposts the cached list, or refetches it when none is cached, so
	 * subscribers redraw. It then shows the overlapping-rule popup for reason code LAL_60_15, or
	 * the generic popup otherwise.
	 */
	public void enable(boolean activate) {
		
		String url = URL + "/" + forwardingID;
		String body = String.format(TEMPLATE_ENABLE, activate);
		RestClient.getInstance().executePut(App.getAppContext(), url, null, body, new RestCallback(true) {
			@Override
			public void onSuccess(Reader reader) {
				Logger.d("set forwarding");
					}
			@Override
			public void onError(Exception e) {
				activated = !activate;
				if (ForwardingRules.getCurrent() != null)
					EventBus.getDefault().post(ForwardingRules.getCurrent());
				else
					//Instance is null so I get the list of rules from request
					ForwardingRules.fetch(App.getAppContext());

				Logger.i("Error activating fwd rule "+ e);
                boolean customError = false;
				if (e instanceof GenericException) {
					GenericException ge = (GenericException) e;
					// An HTTP 404 always falls through to the generic popup.
					if (ge.getReasonCode() != 404) {
						String errorCode = ge.getIstraReasonCode();
                        if ("LAL_60_15".equals(errorCode) ) {
                            ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_activity_error_activate_overlapping, "", ErrorManager.ErrorLevel.WARNING);
                            customError = true;
                        }
					}
				}
                //WARNING default error displayed
                if (!customError) {
                    ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                }
			}


		});
    }




	/**
	 * Because parentScope defaults to "", rules without that exact scope cannot be updated.
	 */
	public boolean isUpdateAllowed() {
		return "internalAddressForwarding".equals(this.parentScope);
	}
	
	public boolean isEnableAllowed() {
		return allowDisableOnChildren;
	}

	public void update(final WorkingForwardingRule rule) {
		Logger.d("Save :" + rule);
		if (rule.specificCaller == null)
			rule.specificCaller = "";

		// Update and delete address the rule by its own restUri under "/restletrouter/", not by
		// URL plus forwardingID.
		String uri = "/restletrouter/" + this.restUri;
        String jsonBody = rule.getJSONUpdate();
		RestClient.getInstance().executePut(App.getAppContext(), uri, null, jsonBody, new RestCallback() {
			@Override
			public void onSuccess(Reader reader) {
				super.onSuccess(reader);
				//Just refresh the rules
				ForwardingRules.fetch(App.getAppContext());
			}

			@Override
			public void onError(Exception e) {
				Logger.w("Unexpected error updating a forwarding rule."+e.getMessage());
				super.onError(e);
			}
		});
	}

	public void delete() {
		String uri = "/restletrouter/" + this.restUri;
		RestClient.getInstance().executeDelete(App.getAppContext(), uri, null, new RestCallback() {
			@Override
			public void onSuccess(Reader reader) {
				super.onSuccess(reader);

				ForwardingRules.fetch(App.getAppContext());

			}

			@Override
			public void onError(Exception e) {
				super.onError(e);
				Logger.w("Error delete fwd rules. "+ e.getMessage());
			}
		});

	}

	/**
	 * label falls back to displayLabel when the server sent none. filtersOnTargetNumber is
	 * assigned, so both objects share the same array.
	 */
	public WorkingForwardingRule createWorkingFowardingRule() {
		WorkingForwardingRule rule = new WorkingForwardingRule();
		rule.activated = activated;

		rule.label = label == null ? displayLabel : label;
		rule.destination = destination;
		rule.filter =filter;
		rule.forwardType = forwardType;
		rule.noAnswerForwardingDelay = noAnswerForwardingDelay;
		rule.formatSpecificCallerToDiplayable(specificCaller);
		rule.formatPresenceStateToDisplayable(presenceStateFilter);
        rule.filtersOnTargetNumber = filtersOnTargetNumber;

		return rule;
	}

	public String alias;
	public String label = null;
	public String filterOnCallCategory;
	public ArrayList<String> presenceStateFilter;
	/**
	 * Defaults to true, so isEnableAllowed is true unless the response sets it to false.
	 */
	public boolean allowDisableOnChildren = true;
	public String destination = "";
	public class Matching {
		String destination; }
	public int priorityOrder;
	public String filter;
	public String forwardType;
	public boolean isMainForPresenceState;
	public int noAnswerForwardingDelay = 0;
	public boolean activated;
	public boolean forwardOnService;
	public String specificCaller;
	public String parentScope = "";
	public String forwardingID;

	public String[] filtersOnTargetNumber = null;


	/**
	 * Sorts by displayLabel ignoring case, with null or empty labels first. Example: ["b", "",
	 * "A"] sorts to ["", "A", "b"].
	 */
	@Override
	public int compareTo(ForwardingRule another) {
		int result = 0;
		if (TextUtils.isEmpty(another.displayLabel)) {
			result = TextUtils.isEmpty(displayLabel) ? 0 : 1;
		} else if (TextUtils.isEmpty(displayLabel)) {
			result = -1;
		} else {
			result = displayLabel.toLowerCase().compareTo(another.displayLabel.toLowerCase());
		}
		return result;
	}

}
