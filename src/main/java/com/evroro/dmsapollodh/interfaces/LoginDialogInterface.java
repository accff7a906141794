/*
 * login receives the typed email and password as given; successfulLoginOrRegistration takes the
 * resulting User.
 */
package com.evroro.dmsapollodh.interfaces;

import com.evroro.dmsapollodh.entities.User;

/**
 * What the login form asks of its host screen.
 */
public interface LoginDialogInterface {

    void successfulLoginOrRegistration(User user);

    void login(String email, String pass);

    void exportData();
}
