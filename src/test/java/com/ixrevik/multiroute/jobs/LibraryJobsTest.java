package com.ixrevik.multiroute.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixrevik.multiroute.common.business.endpoint.ClientEndpoint;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.merge.EndpointMergeService;
import com.ixrevik.multiroute.common.business.merge.MergeState;
import com.ixrevik.multiroute.common.business.merge.MergedEndpoint;
import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.common.i18n.I18nMessages;
import com.ixrevik.multiroute.forge.core.platform.ForgePlatformAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P1 of JOBS.md: the public calls no part of the mod calls, used as a library. */
class LibraryJobsTest {

    @BeforeAll
    static void loadLanguage() throws IOException {
        TestHost.client();
    }

    @Test
    void p1MergePutsServerEntriesFirstDropsLocalDuplicatesAndMarksLocalExtras() {
        List<MergedEndpoint> merged = new EndpointMergeService().merge(
                Arrays.asList(new Endpoint("e1", "a.example", 1, "A", true, 1, true), null,
                        new Endpoint("e2", "b.example", 2, "B", false, 2, true)),
                Arrays.asList(new ClientEndpoint("l1", " A.Example ", 1, "dup", 1),
                        new ClientEndpoint("l2", "b.example", 2, "dup of disabled", 2),
                        new ClientEndpoint("l3", "c.example", 3, "C", 3)));
        assertEquals(List.of(
                new MergedEndpoint("a.example", 1, "A", 1, MergeState.SYNCED),
                new MergedEndpoint("b.example", 2, "B", 2, MergeState.SERVER_DISABLED),
                new MergedEndpoint("c.example", 3, "C", 3, MergeState.LOCAL_ONLY)), merged);
        assertEquals(List.of(), new EndpointMergeService().merge(null, null));
    }

    @Test
    void p1MessagesTranslateThroughTheGameLanguage() {
        I18nMessages messages = new I18nMessages(new ForgePlatformAdapter().i18nProvider());
        assertEquals("MultiRoute: choosing an entry", messages.preEntryScreenTitle());
        assertEquals("Cancel", messages.cancel());
        assertEquals("Server: Lobby", messages.get(I18nKey.PRE_ENTRY_SCREEN_SERVER_NAME, "Lobby"));
        assertEquals("", messages.get(null));
    }
}
