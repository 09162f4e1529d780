package com.ixlevio.merchant;

import static org.junit.Assert.assertEquals;

import com.ixlevio.merchant.activity.LoginActivity;
import com.ixlevio.merchant.activity.StartActivity;

import org.junit.Test;

public class StartAndLoginTest extends AppTest {

    @Test
    public void sameVersionOpensLogin() {
        StartActivity start = open(StartActivity.class);
        started(start, LoginActivity.class);
        System.out.println("StartActivity landed on LoginActivity");
        assertEquals("1", backend.lastRequest("GetVersion").get("strSoftwareType"));
    }
}
