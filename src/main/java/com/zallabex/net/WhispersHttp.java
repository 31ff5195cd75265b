/*
 * Sends asynchronous HTTP requests to a fixed loopback address and reports each outcome through
 * caller-supplied callbacks instead of returning futures. Each method builds a request with its
 * own timeout and hands it to the one shared client. In whenComplete it routes the result:
 * transport errors, and non-2xx statuses in every method except request, go to the failure
 * callback, and anything else goes to the success callback. Errors thrown while building the
 * request, such as a path that makes URI.create throw, are caught and routed the same way. The two
 * STT polling methods also decode the JSON body with the shared Gson instance, and callbacks may
 * run on a thread other than the caller's.
 */
package com.zallabex.net;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Общий async-HTTP к локальному whispers-node.
 * Один HttpClient (потокобезопасный) на все запросы.
 */
public final class WhispersHttp {
    /** Base URL of the local HTTP API. */
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:3000";
    /**
     * Per-request timeout for the audio download, the STT toggle and both STT polls; request takes
     * its timeout from the caller and healthCheck uses the shorter HEALTH_TIMEOUT. It bounds the
     * wait for a response, while the 5-second connect timeout on CLIENT only bounds opening the
     * connection.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);
    /** Short timeout for the health probe. */
    private static final Duration HEALTH_TIMEOUT = Duration.ofSeconds(1);

    /** Shared HTTP client. */
    private static final HttpClient CLIENT =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Gson is thread-safe, so one instance serves the parse steps of getSttResult and
     * getSttInterim even when their completions run at the same time.
     */
    private static final Gson GSON = new Gson();

    /**
     * Private constructor: the class only exposes static methods and holds no instance state.
     */
    private WhispersHttp() {
    }

    /**
     * Health-check: один HTTP GET к `/health`. 2xx → {@code onOk},
     * иначе или при ошибке транспорта → {@code onFail}.
     */
    public static void healthCheck(Runnable onOk, java.util.function.Consumer<Throwable> onFail) {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(DEFAULT_SERVER_URL + "/health"))
                    .timeout(HEALTH_TIMEOUT)
                    .GET()
                    .build();
            // The body is discarded because only the status code decides the outcome; the lambda
            // runs when the probe completes, usually after healthCheck has returned.
            CLIENT.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            onFail.accept(err);
                            return;
                        }
                        // Integer division keeps only the hundreds digit, so 200 and 204 both give
                        // 2 and pass, while 301 gives 3 and 503 gives 5 and are reported with the
                        // code in the message.
                        if (resp.statusCode() / 100 != 2) {
                            onFail.accept(new RuntimeException("HTTP " + resp.statusCode()));
                            return;
                        }
                        onOk.run();
                    });
        } catch (Exception ex) {
            // Errors raised while building or submitting the request are routed to onFail, so a
            // bad URI reaches the same callback as a network failure.
            onFail.accept(ex);
        }
    }

    /**
     * Async request to the local HTTP API. The callback receives the status code
     * and response body; {@code body} may be null (sent as empty). Transport
     * errors → {@code done.accept(-1, msg)}.
     */
    public static void request(String method, String path, @Nullable String body,
                               Duration timeout, BiConsumer<Integer, String> done) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder()
                    .uri(URI.create(DEFAULT_SERVER_URL + path))
                    .timeout(timeout);
            // Only an exact, case-sensitive "GET" takes this branch; "get" or "HEAD" go to the
            // else branch and carry the JSON header and a body.
            if ("GET".equals(method)) {
                b.GET();
            } else {
                // Every non-GET method, DELETE included, sends Content-Type application/json; a
                // null body becomes an empty string, so a POST with body null sends zero bytes.
                b.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
            }
            CLIENT.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            // -1 is never a real HTTP status, which lets the callback tell
                            // transport failures apart; String.valueOf turns a null message into
                            // the text "null" instead of passing null.
                            done.accept(-1, String.valueOf(err.getMessage()));
                            return;
                        }
                        // Unlike the other methods, non-2xx statuses count as results here: a 404
                        // arrives as (404, body) and the callback must check the code itself. A
                        // null body is normalised to an empty string.
                        done.accept(resp.statusCode(), resp.body() == null ? "" : resp.body());
                    });
        } catch (Exception ex) {
            // Build-time errors also map to -1, but carry ex.toString(), which includes the
            // exception class name, rather than just the message as in the async path.
            done.accept(-1, ex.toString());
        }
    }

    /** Downloads audio bytes from the given path. */
    public static void downloadAudio(String urlPath, Consumer<byte[]> onSuccess, Consumer<Throwable> onFailure) {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(DEFAULT_SERVER_URL + urlPath))
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
            // The whole response body is buffered into one byte array in memory before onSuccess
            // runs.
            CompletableFuture<HttpResponse<byte[]>> future = CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray());
            future.whenComplete((resp, err) -> {
                if (err != null) {
                    onFailure.accept(err);
                    return;
                }
                if (resp.statusCode() / 100 != 2) {
                    onFailure.accept(new RuntimeException("HTTP " + resp.statusCode()));
                    return;
                }
                // The raw body bytes are passed on with no check on content type or length, so an
                // empty 2xx body yields an empty array.
                onSuccess.accept(resp.body());
            });
        } catch (Exception ex) {
            onFailure.accept(ex);
        }
    }

    /**
     * Posts the local microphone ON/OFF state to whispers-node STT.
     */
    public static void postSttToggle(boolean listening, Runnable onSuccess, Consumer<Throwable> onFailure) {
        try {
            // The body is one of two fixed JSON literals, so no serializer is involved and no
            // escaping is needed.
            String body = listening ? "{\"listening\":true}" : "{\"listening\":false}";
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(DEFAULT_SERVER_URL + "/api/stt-toggle"))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            CLIENT.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            onFailure.accept(err);
                            return;
                        }
                        if (resp.statusCode() / 100 != 2) {
                            onFailure.accept(new RuntimeException("HTTP " + resp.statusCode()));
                            return;
                        }
                        onSuccess.run();
                    });
        } catch (Exception ex) {
            onFailure.accept(ex);
        }
    }

    /** Single poll tick for the finished STT phrase (non-2xx → onFailure). */
    public static void getSttResult(Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(DEFAULT_SERVER_URL + "/api/stt-text"))
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
            CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            onFailure.accept(err);
                            return;
                        }
                        if (resp.statusCode() / 100 != 2) {
                            onFailure.accept(new RuntimeException("HTTP " + resp.statusCode()));
                            return;
                        }
                        try {
                            // Gson returns null for an empty body, hence the dto null check below;
                            // a body that is not valid JSON throws and lands in the catch.
                            // Example: {"hasText":false,"text":"hi"} yields "" because hasText
                            // gates the text.
                            var dto = GSON.fromJson(resp.body(), SttResultDto.class);
                            // Пустая строка, если готовой фразы нет.
                            String text = dto != null && dto.hasText && dto.text != null
                                    ? dto.text
                                    : "";
                            onSuccess.accept(text);
                        } catch (Exception parseEx) {
                            onFailure.accept(parseEx);
                        }
                    });
        } catch (Exception ex) {
            onFailure.accept(ex);
        }
    }

    /**
     * Gson fills these fields by reflection; a missing hasText stays false and a missing text
     * stays null, and either one makes the result an empty string.
     */
    private static final class SttResultDto {
        boolean hasText;
        String text;
    }

    /**
     * Polls {@code /api/stt-interim}: returns the current partial transcript,
     * or an empty string when there is none.
     */
    public static void getSttInterim(Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(DEFAULT_SERVER_URL + "/api/stt-interim"))
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
            CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            onFailure.accept(err);
                            return;
                        }
                        if (resp.statusCode() / 100 != 2) {
                            onFailure.accept(new RuntimeException("HTTP " + resp.statusCode()));
                            return;
                        }
                        try {
                            var dto = GSON.fromJson(resp.body(), SttInterimDto.class);
                            // Unlike getSttResult there is no hasText flag: any non-null text is
                            // passed through, and a null dto or null text becomes "".
                            onSuccess.accept(dto != null && dto.text != null ? dto.text : "");
                        } catch (Exception parseEx) {
                            onFailure.accept(parseEx);
                        }
                    });
        } catch (Exception ex) {
            onFailure.accept(ex);
        }
    }

    /**
     * Only text is mapped; Gson ignores any other fields in the interim response.
     */
    private static final class SttInterimDto {
        String text;
    }
}
