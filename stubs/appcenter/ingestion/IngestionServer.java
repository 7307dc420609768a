// Stand-in for App Center's log ingestion service (the crash reports' server), which can't be had: installed as the
// SDK's HTTP client (DependencyConfiguration.setHttpClient) before App Center starts, it keeps the logs that the SDK
// sends and answers 200, so that no report leaves the machine.
package appcenter.ingestion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.appcenter.http.HttpClient;
import com.microsoft.appcenter.http.HttpResponse;
import com.microsoft.appcenter.http.ServiceCall;
import com.microsoft.appcenter.http.ServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class IngestionServer implements HttpClient {
    private final List<JsonObject> logs = new ArrayList<>();

    @Override
    public ServiceCall callAsync(String url, String method, Map<String, String> headers, CallTemplate callTemplate, ServiceCallback serviceCallback) {
        try {
            String body = callTemplate == null ? null : callTemplate.buildRequestBody();
            if (body != null) {
                synchronized (logs) {
                    for (JsonElement log : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("logs")) logs.add(log.getAsJsonObject());
                }
            }
            serviceCallback.onCallSucceeded(new HttpResponse(200, ""));
        } catch (Exception e) {
            serviceCallback.onCallFailed(e);
        }
        return () -> { };
    }

    /** The logs received so far of one type ("startService", "managedError", "errorAttachment" …). */
    public List<JsonObject> logs(String type) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (logs) {
            for (JsonObject log : logs) if (type.equals(log.has("type") ? log.get("type").getAsString() : null)) out.add(log);
        }
        return out;
    }

    @Override
    public void reopen() {
    }

    @Override
    public void close() {
    }
}
