/*
 * Checks DatabaseHelper's two stores: login links, which are kept one per login, and a list of
 * logins without duplicates. Saving a link for a login that already exists replaces its server and
 * keeps its row id. Dropping the database makes lookups return nothing, while later writes work
 * again.
 */
package com.sydabex.anywhere.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydabex.anywhere.models.ANWLoginLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Built on the Robolectric application of each test, so the tests do not share rows.
     */
    private final DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void loginLinksAreKeptOncePerLoginAndFound() {
        database.SetLoginLink(new ANWLoginLink(0, "1001", "a.example"));
        database.SetLoginLink(new ANWLoginLink(0, "1002", "b.example"));
        ANWLoginLink moved = new ANWLoginLink(0, "1001", "c.example");
        // Saving a second link for login "1001" replaces the server of the existing row instead of
        // adding a row, which is why two links are counted, not three.
        database.SetLoginLink(moved);

        assertEquals(2, database.getAllLoginLink().size());
        ANWLoginLink found = database.GetLoginLinkByLogin("1001");
        assertEquals("c.example", found.get_server());
        // The object passed in ends up with the same id as the stored row, so callers can use it
        // for later id lookups.
        assertEquals(found.get_id(), moved.get_id());
        assertEquals("b.example", database.GetLoginLinkById(database.GetLoginLinkByLogin("1002").get_id()).get_server());
        assertNull(database.GetLoginLinkByLogin("9999"));
        // Both kinds of lookup return null for an unknown login and an unknown id rather than
        // throwing.
        assertNull(database.GetLoginLinkById(9999));

        database.DeleteLoginLink(found);
        assertNull(database.GetLoginLinkByLogin("1001"));
        assertEquals(1, database.getAllLoginLink().size());
    }

    @Test
    public void loginsAreListedOnceEach() {
        database.SetLogin("1001");
        database.SetLogin("1002");
        database.SetLogin("1001");
        // A login saved twice is listed once, and the list keeps the order of first insertion.
        assertEquals(Arrays.asList("1001", "1002"), database.GetLoginList());
    }

    @Test
    public void droppedTablesComeBackOnLookup() {
        database.SetLoginLink(new ANWLoginLink(0, "1001", "a.example"));
        database.SetLogin("1001");
        // After Deletedb, lookups return null or an empty list, and SetLoginLink still stores and
        // finds a new link.
        database.Deletedb();

        assertNull(database.GetLoginLinkByLogin("1001"));
        database.SetLoginLink(new ANWLoginLink(0, "1002", "b.example"));
        assertEquals("b.example", database.GetLoginLinkByLogin("1002").get_server());
        assertEquals(0, database.GetLoginList().size());
    }
}
