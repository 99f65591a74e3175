package com.quadanor.api;

import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadanor.api.model.Thing;
import com.renvetia.testing.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenvetiaClientTest {

    private RenvetiaClient client;

    @Before
    public void setUp() throws Exception {
        Server.reset();
        signIn("ada", "ada-secret-1");
        client = app().getApiClient();
    }

    @Test
    public void listsPageByPage() {
        Server.Result<List<Thing>> first = await(cb -> client.getNewestThings(1, 2, cb));
        assertNull(first.error);
        assertEquals(2, first.value.size());
    }
}
