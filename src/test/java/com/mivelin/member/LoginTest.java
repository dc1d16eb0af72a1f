package com.mivelin.member;

import com.mivelin.AppTestSupport;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.manager.UserManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestSupport {

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        String email = newAccount("Ada");
        HomeActivity home = launch();

        signIn(email);

        assertTrue(UserManager.isUserValid());
        assertEquals("Ada", UserManager.getUser().name);
    }
}
