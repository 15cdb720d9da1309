package standin;

import java.util.Map;
import java.util.UUID;

/**
 * The password reset, for a host who is not logged in (so without a session).
 * POST user/password with email (activities.ForgotPasswordActivity): a host of the store with that
 * e-mail gets a new reset token, the one the mailed reset link would carry, and 204; an unknown
 * e-mail gets 404.
 * PUT user/{id}.msgpack with token and password (util.PasswordResetHelper): the host's last token
 * sets the new password, which the login then takes in place of the old one, and 204; the token is
 * used up. An unknown id or a wrong token gets 404.
 */
public final class PasswordRoutes {

    private PasswordRoutes() {
    }

    static final class Request extends Route {
        Request() {
            super("POST", "user/password", false);
        }

        @Override
        public Answer handle(Call call) {
            synchronized (call.store) {
                Map<String, Object> host = host(call.store, call.params.get("email"), -1);
                if (host == null) {
                    return new Answer(404, null);
                }
                host.put("reset_token", UUID.randomUUID().toString());
                return new Answer(204, null);
            }
        }
    }

    static final class Reset extends Route {
        Reset() {
            super("PUT", "user/(\\d+)\\.msgpack", false);
        }

        @Override
        public Answer handle(Call call) {
            String token = call.params.get("token");
            synchronized (call.store) {
                Map<String, Object> host = host(call.store, null, Long.parseLong(call.match.group(1)));
                if (host == null || token == null || !token.equals(host.get("reset_token"))) {
                    return new Answer(404, null);
                }
                host.remove("reset_token");
                host.put("password", call.params.get("password"));
                return new Answer(204, null);
            }
        }
    }

    /** The reset token last given to the host with this e-mail, not yet used, or null. */
    public static String resetToken(Store store, String email) {
        synchronized (store) {
            Map<String, Object> host = host(store, email, -1);
            return host == null ? null : (String) host.get("reset_token");
        }
    }

    /** The host with this e-mail, or else with this user id, or null; the caller holds the store's lock. */
    private static Map<String, Object> host(Store store, String email, long userId) {
        for (Map<String, Object> host : store.hosts()) {
            Map<?, ?> user = (Map<?, ?>) host.get("user");
            if (email != null ? email.equalsIgnoreCase((String) host.get("email"))
                    : ((Number) user.get("id")).longValue() == userId) {
                return host;
            }
        }
        return null;
    }
}
