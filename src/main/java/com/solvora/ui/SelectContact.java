package com.solvora.ui;

import android.os.Bundle;

import com.solvora.fragments.ContactsFragment;

/**
 * Picks a contact to chat with: ContactsFragment in select mode opens the chat and finishes this
 * screen.
 */
public class SelectContact extends ContactsScreen {

    @Override
    protected ContactsFragment newFragment() {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean("select_contact", true);
        fragment.setArguments(args);
        return fragment;
    }
}
