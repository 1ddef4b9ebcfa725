/*
 * Lists the roles a user can pick when signing up for open access, pairing each with the id of its
 * button view and the string resource for its label. readableName resolves that string through the
 * given Context's resources, so the Context must carry the app's resources.
 */
package com.dorvotro.models.core.library;

import android.content.Context;

import com.dorvotro.R;

public enum  RoleForOaSignUp {
    LIBRARIAN(R.id.fragment_open_access_librarian_button, R.string.librarian),
    FACULTY(R.id.fragment_open_access_faculty_button, R.string.faculty),
    STUDENT(R.id.fragment_open_access_student_button, R.string.student),
    RESEARCHER(R.id.fragment_open_access_researcher_button, R.string.researcher),
    OTHER(R.id.fragment_open_access_other_button, R.string.other);

    private final int mButtonId;
    private final int mStringId;

    RoleForOaSignUp(final int buttonId, final int stringId){
        mButtonId = buttonId;
        mStringId = stringId;
    }

    public int buttonId(){
        return mButtonId;
    }

    public int stringId(){
        return mStringId;
    }

    public String readableName(final Context context){
        return context.getResources().getString(stringId());
    }
}
