package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device's push token (util.ApiClient.registerPushToken): PUT device/{id}.msgpack with
 * push_token, "NONE" when the device stops taking pushes. The token is kept for that device of
 * that store and answered with 204, which the app takes as stored.
 */
public final class PushTokenRoute extends Route {

    private static final Map<Store, Map<Long, String>> TOKENS = new WeakHashMap<Store, Map<Long, String>>();

    PushTokenRoute() {
        super("PUT", "device/(\\d+)\\.msgpack", true);
    }

    @Override
    public Answer handle(Call call) {
        String token = call.params.get("push_token");
        if (token == null || token.length() == 0) {
            return new Answer(400, null);
        }
        synchronized (TOKENS) {
            Map<Long, String> tokens = TOKENS.get(call.store);
            if (tokens == null) {
                tokens = new HashMap<Long, String>();
                TOKENS.put(call.store, tokens);
            }
            tokens.put(Long.valueOf(call.match.group(1)), token);
        }
        return new Answer(204, null);
    }

    /** The last push token that the device sent to the store, or null. */
    public static String pushToken(Store store, long deviceId) {
        synchronized (TOKENS) {
            Map<Long, String> tokens = TOKENS.get(store);
            return tokens == null ? null : tokens.get(deviceId);
        }
    }
}
