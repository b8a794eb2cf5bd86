/*
 * Runs the JPA entities against a real database through the "procurement" persistence unit, with
 * one EntityManager shared by all tests. Every write goes through inTransaction, which commits and
 * then clears the context, so the following find reads the stored row rather than the object just
 * persisted. Keys include System.nanoTime so repeated runs do not collide, and each test removes
 * what it stored.
 */
package com.jaltarex.postgresql;

import com.jaltarex.postgresql.entity.ProviderRefreshToken;
import com.jaltarex.postgresql.entity.ScheduledEmailData;
import com.jaltarex.postgresql.entity.User;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The refresh token and scheduled email entities on the PostgreSQL database that .ci/test starts.
 */
class PersistenceTest {

    private static EntityManagerFactory factory;
    private static EntityManager em;

    @BeforeAll
    static void open() {
        factory = Persistence.createEntityManagerFactory("procurement");
        em = factory.createEntityManager();
    }

    @AfterAll
    static void close() {
        em.close();
        factory.close();
    }

    private static void inTransaction(Consumer<EntityManager> work) {
        em.getTransaction().begin();
        work.accept(em);
        em.getTransaction().commit();
        // Clearing detaches everything, so the next em.find loads from the database and the
        // asserts check what was really saved.
        em.clear();
    }

    @Test
    void refreshTokenIsKeptUnderTheNormalizedIdWithItsUser() {
        long run = System.nanoTime();
        String email = "Buyer.One+" + run + "@Mail.example";
        String id = "buyer_one_" + run + "_mail_example";
        User user = new User();
        user.setEmailId(email);
        user.setProviderType(ProviderType.GOOGLE);
        ProviderRefreshToken token = new ProviderRefreshToken();
        token.setEmailId(email);
        token.setProviderRefreshToken("refresh-" + run);
        token.setUser(user);
        // Only the token is passed to persist, yet the assertions read its user back, so the test
        // expects the user to be saved along with it.
        inTransaction(manager -> manager.persist(token));

        // Looked up by the normalized id, not the address that was set, so this find succeeds only
        // if the stored key was rewritten.
        ProviderRefreshToken found = em.find(ProviderRefreshToken.class, id);
        assertEquals(id, found.getEmailId());
        assertEquals("refresh-" + run, found.getProviderRefreshToken());
        assertEquals(ProviderType.GOOGLE, found.getUser().getProviderType());

        inTransaction(manager -> manager.remove(manager.find(ProviderRefreshToken.class, id)));
        assertNull(em.find(ProviderRefreshToken.class, id));
        // The user is expected to be gone under the same normalized id once its token is removed.
        assertNull(em.find(User.class, id));
    }

    @Test
    void scheduledEmailIsFoundByRecipientAndConversation() {
        String conversation = "conversation-" + System.nanoTime();
        // The later check uses isEqual, which compares instants, so it still holds if the value
        // comes back in another offset such as UTC.
        OffsetDateTime time = OffsetDateTime.of(2027, 1, 5, 9, 30, 0, 0, ZoneOffset.ofHours(2));
        ScheduledEmailData email = new ScheduledEmailData();
        email.setRecipientEmail("supplier@mail.example");
        email.setConversationId(conversation);
        email.setProvider("GOOGLE");
        // Several CC addresses are kept as one comma-separated string and must come back
        // unchanged.
        email.setRecipientCcEmail("a@mail.example,b@mail.example");
        email.setSubject("Quote");
        email.setTextMessage("Please send your quote.");
        email.setScheduledTime(time);
        inTransaction(manager -> manager.persist(email));

        // A new key object built from the same recipient and conversation finds the row, so the
        // composite key compares by value.
        ScheduledGmailId key = new ScheduledGmailId("supplier@mail.example", conversation);
        ScheduledEmailData found = em.find(ScheduledEmailData.class, key);
        assertEquals("Quote", found.getSubject());
        assertEquals("a@mail.example,b@mail.example", found.getRecipientCcEmail());
        assertTrue(time.isEqual(found.getScheduledTime()));
        // The same key with a capital S finds nothing, so unlike the refresh token id the
        // recipient is kept as given and matched case-sensitively.
        assertNull(em.find(ScheduledEmailData.class, new ScheduledGmailId("Supplier@mail.example", conversation)));

        inTransaction(manager -> manager.remove(manager.find(ScheduledEmailData.class, key)));
    }
}
