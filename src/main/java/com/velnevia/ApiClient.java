package com.velnevia;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

/**
 * Client of the platform's token service, at token_service-url in the settings.
 */
public class ApiClient {

    /** Posts the user, group, pass phrase and pipeline ids as JSON; returns the reply's body. */
    public String fetchUserTokens(String userName, String userGroup, String passPhrase, List<String> pipelineIds)
            throws IOException {
        JSONObject body = new JSONObject().put("userName", userName).put("userGroup", userGroup)
                .put("passPhrase", passPhrase).put("pipelineIds", pipelineIds);
        HttpPost post = new HttpPost(AppConfig.allConfiguration.get("token_service-url").toString());
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(post, new BasicResponseHandler());
        }
    }
}
