/*
 * Receives kernel messages over a WebSocket and turns replies into entries of the shared map
 * AppConfig.dsResult. Each entry is keyed by the msg_id in the message's parent_header, which is
 * the msgId the request was built with. Results are stored, errors delete the key, and other
 * traffic is only printed.
 */
package com.velnevia;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class KernelWebSocketClient extends WebSocketClient {
    
    public KernelWebSocketClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }
    
    public KernelWebSocketClient(URI serverUri) {
        super(serverUri);
    }
    
    public KernelWebSocketClient(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
    }
    
    public <T> T getAttachment() {
        System.out.println("Get Attachmenet called ");
        return null;
    }
    
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Iterator it = handshakedata.iterateHttpFields();
        String key;
        while (it.hasNext()) {
            key = (String) it.next();
            System.out.println("onOpen:" + key);
        }
        System.out.println("opened connection");
    }
    
    /**
     * Only the execute_result and display_data types store a value, namely
     * content.data["text/plain"]; when both arrive for one request, the later one overwrites the
     * earlier. An error message removes the key, and any other msg_type leaves the map unchanged.
     */
    @Override
    public void onMessage(String message) {
        JSONObject jobj = null;
        JSONObject parentHeader = null;
        try {
            jobj = new JSONObject(message);
            // A message without a parent_header object throws here, before parentHeader is set, so
            // the catch below only logs and leaves dsResult as it was.
            parentHeader = (JSONObject) jobj.get("parent_header");
            System.out.println(jobj.get("msg_type"));
            if ("execute_result".equalsIgnoreCase((String) jobj.get("msg_type"))) {
                System.out.println("received: " + jobj.get("content"));
                AppConfig.dsResult.put((String) parentHeader.get("msg_id"),
                        jobj.getJSONObject("content").getJSONObject("data").get("text/plain"));
            }
            if ("display_data".equalsIgnoreCase((String) jobj.get("msg_type"))) {
                System.out.println("received: " + jobj.get("content"));
                AppConfig.dsResult.put((String) parentHeader.get("msg_id"),
                        jobj.getJSONObject("content").getJSONObject("data").get("text/plain"));
            }
            if ("error".equalsIgnoreCase((String) jobj.get("msg_type"))) {
                AppConfig.dsResult.remove((String) parentHeader.get("msg_id"));
            }
        } catch (Exception ex) {
            AuditLogger.log(0,2,KernelWebSocketClient.class, ex.getMessage(), ex);
            try {
                // If the message cannot be handled, its request's slot is removed too, when the
                // message names one.
                if (parentHeader != null)
                    AppConfig.dsResult.remove((String) parentHeader.get("msg_id"));
            } catch (JSONException e) {
                AuditLogger.log(0,2,KernelWebSocketClient.class, ex.getMessage(), ex);
            }
        }
        
    }
    
    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code + " Reason: "
                + reason);
        
    }
    
    /**
     * Socket-level errors are only logged; no dsResult entry is touched, so pending keys stay
     * where they are.
     */
    @Override
    public void onError(Exception ex) {
        AuditLogger.log(0,2,KernelWebSocketClient.class, ex.getMessage(), ex);
        
    }
}
