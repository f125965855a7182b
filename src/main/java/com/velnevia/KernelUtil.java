/*
 * Creates and looks up kernels on a remote kernel server over HTTP, builds execute-request
 * messages and opens WebSockets to a kernel's channels. An id from getKernelId or createKernel
 * feeds openKernelSocket. The msgId given to buildExecuteRequest is the key under which
 * KernelWebSocketClient later stores the reply in AppConfig.dsResult. Failures are logged, and
 * most methods return null rather than throwing.
 */
package com.velnevia;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class KernelUtil {
    
    private static String kernelUrl = AppConfig.allConfiguration.get("general-kernel_ip").toString();
    
    /**
     * Returns the id of the first listed kernel whose name matches ignoring case and whose
     * execution_state is idle or starting, so busy kernels are passed over. Returns null when none
     * matches or when the request or JSON parsing fails.
     */
    public static String getKernelId(final String kernelName) throws ClientProtocolException, IOException {
        
        try (CloseableHttpClient kernelClient = HttpClients.createDefault()) {
            String url = "http" + kernelUrl + "kernels?1558181580566";
            HttpGet getKernel = new HttpGet(url);
            String result = kernelClient.execute(getKernel, new BasicResponseHandler());
            JSONArray kernels = new JSONArray(result);
            System.out.println(result);
            int length = kernels.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = kernels.getJSONObject(i);
                if (kernelName.equalsIgnoreCase((String) obj.get("name"))
                        && ("idle".equalsIgnoreCase((String) obj.get("execution_state")) || "starting"
                                .equalsIgnoreCase((String) obj.get("execution_state")))) {
                    return obj.get("id").toString();
                }
            }
        } catch (Exception ex) {
            AuditLogger.log(0,2,KernelUtil.class, ex.getMessage(), ex);
        }
        return null;
    }
    
    /**
     * Builds the JSON text of a shell-channel execute_request whose header msg_id is msgId, with
     * an empty parent header and fixed flags. On a JSON error it drops any AppConfig.dsResult
     * entry under msgId and returns null.
     */
    public static String buildExecuteRequest(final String msgId, final String code) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("channel", "shell");
            JSONObject header = new JSONObject();
            header.put("username", "");
            header.put("version", "5.1");
            header.put("session", "");
            header.put("msg_id", msgId);
            header.put("msg_type", "execute_request");
            json.put("header", header);
            JSONObject parentHeader = new JSONObject();
            json.put("parent_header", parentHeader);
            JSONObject content = new JSONObject();
            content.put("code", code);
            content.put("silent", false);
            content.put("store_history", false);
            content.put("user_expressions", "");
            content.put("allow_stdin", false);
            json.put("content", content);
            json.put("metadata", new JSONObject());
            json.put("buffers", new JSONObject());
            result = json.toString();
            
        } catch (Exception ex) {
            AuditLogger.log(0,2,KernelUtil.class, ex.getMessage(), ex);
            AppConfig.dsResult.remove(msgId);
            return null;
        }
        
        return result;
        
    }
    
    /**
     * Returns null without connecting when kernelId is null, and the kernel id doubles as the
     * session_id. connect() returns before the handshake ends, so the state is polled once a
     * second. The client comes back whether or not it reached OPEN, so callers must check
     * getReadyState before sending.
     */
    public static KernelWebSocketClient openKernelSocket(final String kernelId, final String code)
            throws ClientProtocolException, IOException, URISyntaxException, InterruptedException {
        KernelWebSocketClient client = null;
        if (kernelId != null) {
            String socketUrl = "ws" + kernelUrl + "kernels/" + kernelId + "/channels?" + "session_id=" + kernelId;
            System.out.println(socketUrl);
            client = new KernelWebSocketClient(new URI(socketUrl));
            client.connect();
            WebSocket.READYSTATE readyState = client.getReadyState();
            int nbTry = 0;
            // wait up to about two minutes for the socket to open
            while (!(WebSocket.READYSTATE.OPEN == readyState) && nbTry <= 120) {
                Thread.sleep(1000);
                readyState = client.getReadyState();
                nbTry++;
            }
            
        }
        
        return client;
        
    }
    
    /**
     * POSTs {"name": name} to the same kernels URL the lookup uses and returns the "id" of the
     * JSON reply, or null on any failure.
     */
    public static String createKernel(String name) throws ClientProtocolException, IOException {
        String kernelId = null;
        try (CloseableHttpClient kernelClient = HttpClients.createDefault()) {
            String newKernelUrl = "http" + kernelUrl + "kernels?1558181580566";
            HttpPost newKernel = new HttpPost(newKernelUrl);
            String data = new JSONObject().put("name", name).toString();
            StringEntity params = new StringEntity(data);
            newKernel.setEntity(params);
            String kernelResult = kernelClient.execute(newKernel, new BasicResponseHandler());
            JSONObject json = new JSONObject(kernelResult);
            kernelId = (String) json.get("id");
        } catch (Exception ex) {
            AuditLogger.log(0,2, KernelUtil.class, ex.getMessage(), ex);
        }
        return kernelId;
        
    }
    
}
