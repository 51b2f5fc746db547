/*
 * Two immutable data holders for a call dialog: an empty type that signals hiding it, and a type
 * that carries the call, an optional contact, the number to show and three action flags. Each
 * field is final and set once in a constructor.
 */
package com.galvevik.vera.ui.data;

import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;

public class CallContactShower {

    /**
     * Carries no data, so a receiver can tell it apart only by its type.
     */
    public static final class HideCallDialogMessage {}

    public static final class ShowCallDialogMessage {
        public final Call call;
        public final Contact contact;
        public final String number;
        public final boolean secureCallPreferred;
        public final boolean hasNewCallAction;
        public final boolean hasRedirectAction;

        /**
         * The number is read from the contact's default number here, so contact must not be null
         * or this throws a NullPointerException.
         */
        public ShowCallDialogMessage(
                Contact contact,
                Call call,
                boolean secureCallPreferred,
                boolean hasNewCallAction,
                boolean hasRedirectAction
        ) {
            this.call = call;
            this.contact = contact;
            this.number = contact.getDefaultNumber();
            this.secureCallPreferred = secureCallPreferred;
            this.hasNewCallAction = hasNewCallAction;
            this.hasRedirectAction = hasRedirectAction;
        }

        /**
         * In this form contact is always null, so readers must check contact before use and rely
         * on number.
         */
        public ShowCallDialogMessage(
                String number,
                Call call,
                boolean secureCallPreferred,
                boolean hasNewCallAction,
                boolean hasRedirectAction
        ) {
            this.call = call;
            this.contact = null;
            this.number = number;
            this.secureCallPreferred = secureCallPreferred;
            this.hasNewCallAction = hasNewCallAction;
            this.hasRedirectAction = hasRedirectAction;
        }
    }
}
