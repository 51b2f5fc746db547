/*
 * One immutable data holder that names a contact either by a URI string or by a Contact object;
 * each constructor sets exactly one of the two and leaves the other null.
 */
package com.galvevik.vera.ui.data;

import com.galvevik.vera.core.models.Contact;

public class ContactShower {

    public static final class ShowDetailContactMessage {
        public final String uriContact;
        public final Contact contact;
        public ShowDetailContactMessage(String uriContact) {
            this.uriContact = uriContact;
            this.contact = null;
        }
        public ShowDetailContactMessage(Contact contact) {
            this.uriContact = null;
            this.contact = contact;
        }
    }
}
