package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends StageTestBase {

    @Test
    public void versionCheckPassesAndOpensRegisterWhenLoggedOut() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        Intent next = nextStarted(splash);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void versionCheckOpensHomeWhenLoggedIn() throws Exception {
        loginAs(newUser("09120000001", "Sara"), "Sara");
        Intent next = nextStarted(start(SplashActivity.class));
        assertEquals(StageHomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
