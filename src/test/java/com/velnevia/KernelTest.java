/*
 * Tests kernel creation and lookup by language, and sending execute requests over a kernel
 * websocket. Results appear in the shared AppConfig.dsResult map under the request's message id.
 * The last test checks the JSON structure of an execute request.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Runs against the Jupyter server that scripts/services starts. */
class KernelTest {

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds. It returns quietly on timeout, so the
     * caller's assertion reports a missing result.
     */
    static void await(String msgId, KernelWebSocketClient socket, String code) throws Exception {
        socket.send(KernelUtil.buildExecuteRequest(msgId, code));
        for (int i = 0; i < 100 && !AppConfig.dsResult.containsKey(msgId); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void kernelsAreCreatedAndFound() throws Exception {
        String id = KernelUtil.createKernel("python3");
        assertNotNull(id);
        // Lookup ignores case: "PYTHON3" finds the kernel created as "python3".
        assertNotNull(KernelUtil.getKernelId("PYTHON3"));
        assertNull(KernelUtil.getKernelId("cobol"));
        assertNull(KernelUtil.createKernel("cobol"));
    }

    @Test
    void codeResultsAreCollectedByMessageId() throws Exception {
        KernelWebSocketClient socket = KernelUtil.openKernelSocket(KernelUtil.createKernel("python3"), "6*7");
        assertEquals(WebSocket.READYSTATE.OPEN, socket.getReadyState());
        await("m1", socket, "6*7");
        assertEquals("42", AppConfig.dsResult.get("m1"));
        await("m2", socket, "display('shown')");
        // Displayed output is stored in its quoted repr form.
        assertEquals("'shown'", AppConfig.dsResult.get("m2"));
        // A stale value is preseeded under m3. A failing execution is expected to remove it, so
        // the loop waits for the key to disappear rather than appear.
        AppConfig.dsResult.put("m3", "stale");
        socket.send(KernelUtil.buildExecuteRequest("m3", "1/0"));
        for (int i = 0; i < 100 && AppConfig.dsResult.containsKey("m3"); i++) {
            Thread.sleep(100);
        }
        assertFalse(AppConfig.dsResult.containsKey("m3"));
        socket.close();
    }

    @Test
    void noKernelGivesNoSocketAndKeepsOtherResults() throws Exception {
        AppConfig.dsResult.put("old", "x");
        // A null kernel id gives no socket and leaves earlier results in dsResult untouched.
        assertNull(KernelUtil.openKernelSocket(null, "6*7"));
        assertEquals("x", AppConfig.dsResult.get("old"));
    }

    @Test
    void executeRequestCarriesTheMessageIdAndCode() {
        JSONObject request = new JSONObject(KernelUtil.buildExecuteRequest("abc", "print(1)"));
        assertEquals("shell", request.get("channel"));
        assertEquals("abc", request.getJSONObject("header").get("msg_id"));
        assertEquals("execute_request", request.getJSONObject("header").get("msg_type"));
        JSONObject content = request.getJSONObject("content");
        assertEquals("print(1)", content.get("code"));
        assertEquals(false, content.get("silent"));
        assertEquals(false, content.get("store_history"));
    }
}
