// Stand-in for Firebase Authentication's AuthResult (com.google.firebase.auth.AuthResult): the
// app only checks whether the sign-in task succeeded, so it carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
