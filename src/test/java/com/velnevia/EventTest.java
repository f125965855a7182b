/*
 * Tests event storage, the mapping of requests to events, and event triggering. Triggered mails
 * land in MailTestSupport's GreenMail server. The helpers build an EventBean with EventMail
 * recipients typed EXTERNAL, USER or ROLE. The trigger test checks that mapped requests are cloned
 * as rightNow requests and that each recipient gets a mail built from a JSON template file.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

class EventTest extends MailTestSupport {

    static EventMail mailTo(String entity, String recipient) {
        EventMail mail = new EventMail();
        mail.setEntity(entity);
        mail.setRecipient(recipient);
        return mail;
    }

    static EventBean event(String number, int templateId, EventMail... mails) {
        EventBean event = new EventBean();
        event.setEvent_no(number);
        event.setType("type " + number);
        event.setEmail_templateId(templateId);
        // List.of returns an immutable list, so the mails are copied into a mutable ArrayList.
        event.setEventMails(new ArrayList<>(List.of(mails)));
        return event;
    }

    static List<String> recipients(EventBean event) {
        return event.getEventMails().stream().map(EventMail::getRecipient).toList();
    }

    @Test
    void eventsAreAddedUpdatedReadAndDeleted() throws Exception {
        user("ann", 2, 2);
        // eve's calls are expected to be refused: -4 on add and delete, null on mapping and
        // triggering.
        user("eve", 2, 0);
        // The third argument is 0 when adding and 1 when updating the event whose id is set on the
        // bean.
        int id = service.addUpdateEvent(event("E1", 0, mailTo("EXTERNAL", "a@x.org"), mailTo("USER", "carl")), "ann", 0, D, D);
        int mapped = add(record("Cleaner", "Event"), "ann");
        service.updateRequestsForEvent(Map.of("eventId", id, "requestId", String.valueOf(mapped)), "ann", D, D);
        EventBean changed = event("E1b", 0, mailTo("ROLE", "auditors"));
        changed.setId(id);
        assertEquals(id, service.addUpdateEvent(changed, "ann", 1, D, D));
        // After the update the event has no mapped requests, though one was mapped just before.
        assertEquals(List.of(), service.getRequestsForEvent(id, "ann", D, D));
        assertEquals(List.of("auditors"), recipients(service.getEventById(id, "ann", D, D)));
        assertEquals("type E1b", service.getEventByNumber("ann", "E1b", D, D).getType());
        service.addUpdateEvent(event("E2", 0, mailTo("USER", "carl")), "ann", 0, D, D);
        assertEquals(-4, service.addUpdateEvent(event("E3", 0), "eve", 0, D, D));
        // A null event returns -1 instead of an id.
        assertEquals(-1, service.addUpdateEvent(null, "ann", 0, D, D));
        List<EventBean> events = service.getAllEvents("ann", D, D);
        assertEquals(List.of("E1b", "E2"), events.stream().map(EventBean::getEvent_no).toList());
        assertEquals(List.of("carl"), recipients(events.get(1)));
        assertEquals(-4, service.deleteEvent(id, "eve", D, D));
        assertEquals(1, service.deleteEvent(id, "ann", D, D));
        assertNull(service.getEventById(id, "ann", D, D));
        // One mail row remains after E1b is deleted: the carl recipient of E2. E1b's mails were
        // deleted with it.
        assertEquals(1, jdbc.queryForObject("select count(*) from ai_event_mail", Integer.class));
    }

    @Test
    void requestsAreMappedToEvents() throws Exception {
        user("ann", 2, 2);
        user("eve", 2, 0);
        int id = service.addUpdateEvent(event("E1", 0), "ann", 0, D, D);
        int first = add(record("Cleaner", "Event"), "ann");
        int second = add(record("Cleaner", "Event"), "ann");
        // requestId is a comma-separated string, and the result holds one count per listed id.
        assertArrayEquals(new int[] {1, 1}, service.updateRequestsForEvent(Map.of("eventId", id, "requestId", first + "," + second), "ann", D, D));
        assertEquals(List.of(first, second), service.getRequestsForEvent(id, "ann", D, D));
        assertNull(service.updateRequestsForEvent(Map.of("eventId", id, "requestId", String.valueOf(first)), "eve", D, D));
    }

    @Test
    void triggerClonesMappedRequestsAndMailsTheRecipients() throws Exception {
        user("ann", 2, 2);
        user("carl", 1, 1);
        user("eve", 2, 0);
        jdbc.update("insert into ai_role(name,email,department) values('auditors','auditors@velnevia.test','Default')");
        int template = file("/ann/event.json", "json", "ann", 0,
                "{\"data\":{\"subject\":\"Done for <<RECIPIENT>>\",\"description\":\"Owner <<OWNER>>\"}}");
        int id = service.addUpdateEvent(event("E1", template, mailTo("EXTERNAL", "ext@example.org"), mailTo("USER", "carl"),
                mailTo("ROLE", "auditors")), "ann", 0, D, D);
        int mapped = add(record("Archive", "Event"), "ann");
        service.updateRequestsForEvent(Map.of("eventId", id, "requestId", String.valueOf(mapped)), "ann", D, D);

        List<Map<String, Object>> responses = service.triggerEvent("ann", "E1", true, D, D, null);
        // Each response map carries the id of the request cloned from a mapped one.
        int clone = (Integer) responses.get(0).get("requestId");
        awaitStatus(clone, "COMPLETED");
        // The clone runs as Archive rightNow, while the mapped original has frequency Event.
        assertEquals(List.of("Archive", "rightNow"), List.of(request(clone).getRequestFor(), request(clone).getFrequency()));
        // A sorted set makes the comparison independent of the order in which messages arrive.
        TreeSet<String> received = new TreeSet<>();
        for (MimeMessage message : mail.getReceivedMessages()) {
            // Each entry is built from the first recipient, the subject and the text of the first
            // body part.
            received.add(message.getAllRecipients()[0] + " " + message.getSubject() + " " + ((MimeMultipart) message.getContent()).getBodyPart(0).getContent());
        }
        assertEquals(new TreeSet<>(List.of("auditors@velnevia.test Done for auditors Owner ann",
                "carl@velnevia.test Done for carl Owner ann", "ext@example.org Done for ext Owner ann")), received);

        assertEquals(1, service.triggerEvent("ann", id, false, D, D, null).size());
        assertNull(service.triggerEvent("ann", "nope", true, D, D, null));
        assertNull(service.triggerEvent("eve", id, false, D, D, null));
        // Even with the template file deleted, the trigger below is expected to still return a
        // response.
        jdbc.update("delete from ai_file where id=?", template);
        assertEquals(1, service.triggerEvent("ann", id, false, D, D, null).size());
        // Clones from the second and third triggers are expected at clone + 1 and clone + 2, so
        // waiting for the latter covers both.
        await(() -> request(clone + 2) != null);
        assertEquals(6, mail.getReceivedMessages().length);
    }
}
